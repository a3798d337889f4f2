package com.selvatix.mobile.market.dir;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 文件注解
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface DirTag {
	/**
	 * 文件夹相对路径
	 */
	String path() default "";

	/**
	 * 文件夹类型, 1 SDcard,0 内部存储
	 */
	int type();
}

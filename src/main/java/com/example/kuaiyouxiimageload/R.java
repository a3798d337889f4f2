package com.example.kuaiyouxiimageload;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f020023;
	}
	public static final class id {
		public static final int btn1 = 0x7f0d019c;
		public static final int btn2 = 0x7f0d019d;
		public static final int btn3 = 0x7f0d019e;
		public static final int iv = 0x7f0d019f;
	}
	public static final class layout {
		public static final int main = 0x7f030042;
	}
	public static final class raw {
		public static final int image = 0x7f050001;
	}
	public static final class string {
		public static final int app_name = 0x7f060000;
	}
	public static final class style {
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070001;
	}
}

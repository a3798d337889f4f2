package com.jaldara.image.webP;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=2130837539;
    }
    public static final class id {
        public static final int btn1=2131558812;
        public static final int btn2=2131558813;
        public static final int btn3=2131558814;
        public static final int iv=2131558815;
    }
    public static final class layout {
        public static final int main=2130903106;
    }
    public static final class raw {
        public static final int image=2131034113;
    }
    public static final class string {
        public static final int app_name=2131099648;
    }
}

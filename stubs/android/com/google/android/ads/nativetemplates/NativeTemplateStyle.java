// Stand-in for the native ad templates, which are not served here: a style with nothing in it.

package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {

    private NativeTemplateStyle() {}

    public static class Builder {

        public Builder() {}

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}

package com.welrora.ukagakaforandroid;

/**
 * Implemented by the activity that hosts GhostSiteDialogFragment, since UrlChoiceClickListener
 * casts it to this type.
 */
public interface UrlOpener {

    /**
     * 指定したURLのページを開きます。
     * @param url
     */
    void openUrl(String url);


}

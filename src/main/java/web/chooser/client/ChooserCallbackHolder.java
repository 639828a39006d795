package web.chooser.client;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * The page's pending file request, set by the WebChromeClient that starts WellWebViewFileChooser.
 */
public class ChooserCallbackHolder {
    public static ValueCallback<Uri[]> callback;
}

package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.backup.ThemeUtils;

/**
 * Shows an HTML report or a text file. Extra "fp" is a content uri string (the reports) or a plain
 * file path (the backup file browser).
 */
public class ActHtmlViewerCL extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(this);
        // Must stay before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebView webView = new WebView(this);
        setContentView(webView);

        String fp = getIntent().getStringExtra("fp");
        // Without "fp" the page stays blank.
        if (fp == null) return;
        String text = readText(fp);
        // Text files are escaped and wrapped in pre, so tags show as text and line breaks stay.
        if (fp.toLowerCase().endsWith(".txt"))
            webView.loadDataWithBaseURL(null, "<pre>" + TextUtils.htmlEncode(text) + "</pre>", "text/html", "UTF-8", null);
        else
            webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
    }

    /** The whole file as UTF-8 text; an unreadable file gives what was read so far. */
    private String readText(String fp) {
        StringBuilder body = new StringBuilder();
        try {
            // A content: uri goes through the resolver; anything else is opened as a file path.
            InputStream in = fp.startsWith("content:") ? getContentResolver().openInputStream(Uri.parse(fp)) : new FileInputStream(fp);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            // readLine drops the line ends, so each line gets "\n" back; "\r\n" files come out as
            // "\n".
            String line;
            while ((line = reader.readLine()) != null) body.append(line).append('\n');
            reader.close();
        } catch (Exception e) {
        }
        return body.toString();
    }
}

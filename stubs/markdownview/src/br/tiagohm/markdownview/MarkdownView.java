/*
 * Stand-in for br.tiagohm.markdownview.MarkdownView (the MarkdownView library), written for this
 * project because no registry here serves it. Only the members the app calls.
 */
package br.tiagohm.markdownview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.util.ArrayList;
import java.util.List;

import br.tiagohm.markdownview.css.StyleSheet;

/**
 * A WebView that shows Markdown rendered to HTML by commonmark-java, styled by the added style
 * sheets.
 */
public class MarkdownView extends WebView {

    private final List<StyleSheet> styleSheets = new ArrayList<>();
    private boolean escapeHtml = true;
    private String html;

    public MarkdownView(Context context) {
        super(context);
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addStyleSheet(StyleSheet styleSheet) {
        styleSheets.add(styleSheet);
    }

    public void setEscapeHtml(boolean escapeHtml) {
        this.escapeHtml = escapeHtml;
    }

    public void loadMarkdown(String markdown) {
        String body = HtmlRenderer.builder().escapeHtml(escapeHtml).build()
                .render(Parser.builder().build().parse(markdown));
        StringBuilder css = new StringBuilder();
        for (StyleSheet styleSheet : styleSheets) {
            css.append(styleSheet.toCss());
        }
        html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>\n" + css + "</style></head><body>\n" + body + "</body></html>";
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    /** The HTML page last given to the WebView, or null before the first loadMarkdown. */
    public String getHtml() {
        return html;
    }
}

/*
 * Stand-in for br.tiagohm.markdownview.css.styles.Github (the MarkdownView library), written for
 * this project because no registry here serves it.
 */
package br.tiagohm.markdownview.css.styles;

import br.tiagohm.markdownview.css.InternalStyleSheet;

/** A few plain rules in the look of GitHub's Markdown pages. */
public class Github extends InternalStyleSheet {

    /**
     * Only these twelve plain rules are added here. The library's Github style sheet carries a
     * much fuller rule set.
     */
    public Github() {
        addRule("body", "font-family: -apple-system, 'Segoe UI', Helvetica, Arial, sans-serif",
                "font-size: 16px", "line-height: 1.5", "color: #24292e", "padding: 16px",
                "margin: 0", "word-wrap: break-word");
        addRule("h1, h2", "padding-bottom: 0.3em", "border-bottom: 1px solid #eaecef");
        addRule("h1, h2, h3, h4, h5, h6", "margin-top: 24px", "margin-bottom: 16px", "font-weight: 600");
        addRule("p, ul, ol, blockquote, table, pre", "margin-top: 0", "margin-bottom: 16px");
        addRule("a", "color: #0366d6", "text-decoration: none");
        addRule("code", "padding: 0.2em 0.4em", "background-color: rgba(27,31,35,0.05)",
                "border-radius: 3px", "font-family: monospace");
        addRule("pre", "padding: 16px", "overflow: auto", "background-color: #f6f8fa", "border-radius: 3px");
        addRule("pre code", "padding: 0", "background-color: transparent");
        addRule("blockquote", "padding: 0 1em", "color: #6a737d", "border-left: 0.25em solid #dfe2e5");
        addRule("table", "border-collapse: collapse");
        addRule("th, td", "padding: 6px 13px", "border: 1px solid #dfe2e5");
        addRule("img", "max-width: 100%");
    }
}

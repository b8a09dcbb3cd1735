/*
 * Stand-in for br.tiagohm.markdownview.css.StyleSheet (the MarkdownView library), written for
 * this project because no registry here serves it.
 */
package br.tiagohm.markdownview.css;

/** CSS that MarkdownView puts in the style block of the page it renders. */
public abstract class StyleSheet {

    public abstract String toCss();
}

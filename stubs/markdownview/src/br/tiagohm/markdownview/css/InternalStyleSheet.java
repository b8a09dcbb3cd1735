/*
 * Stand-in for br.tiagohm.markdownview.css.InternalStyleSheet (the MarkdownView library), written
 * for this project because no registry here serves it.
 */
package br.tiagohm.markdownview.css;

/** A style sheet built from rules in the order they are added; later rules win. */
public class InternalStyleSheet extends StyleSheet {

    private final StringBuilder css = new StringBuilder();

    public void addRule(String selector, String... declarations) {
        css.append(selector).append(" {");
        for (String declaration : declarations) {
            css.append(declaration).append(';');
        }
        css.append("}\n");
    }

    @Override
    public String toCss() {
        return css.toString();
    }
}

/*
 * Builds the HTML for a report as plain strings: page start and end, a table wrapper, header and
 * data cells, and generic tags. htmlReportStart loads a stylesheet, replaces its color
 * placeholders, and puts it inline in a style element. The cell builders add rowspan, colspan,
 * style or class attributes only when given, and escape the cell text unless told not to. The
 * output is built with this package's StringBuilder through appendFormat and appendString.
 */
package com.bridabex.goservice.utils;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class HtmlUtils {


    /**
     * Null gives "". Ampersands are replaced first so that the entities added later are not
     * escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b". Newlines become
     * "<br/>" so line breaks show up in the report.
     */
    public static String htmlEscape(String text) {

    String ret = "";

    if (text == null)
    return ret;

    ret = text.replace("&", "&amp;");
    ret = ret.replace("<", "&lt;");
    ret = ret.replace(">", "&gt;");
    ret = ret.replace("\"", "&quot;");
    ret = ret.replace("'", "&#039;");
    ret = ret.replace("\n","<br/>");

    return ret;
    }

    /**
     * Used when escaping is off; null still becomes "" so "null" never appears in a cell.
     */
    private static String noEscape(String text) {
        return text == null ? "" : text;
    }

    /**
     * The returned string leaves html and body open; it must be closed with htmlReportEnd.
     */
    public static String htmlReportStart(Activity context, String cssFileName) {
        String styleCss = BundleHelper.openResourceAsString(context, cssFileName);
        styleCss = updateStyleColors(styleCss);
        return String.format("<html><head><style>%s</style></head><body>", styleCss);
    }

    public static String htmlReportStart(Activity context) {
        return htmlReportStart(context, "style.css");
    }

    public static String htmlReportEnd() {
        return "</body></html>";
    }

    public static String htmlTableStart() {
        return "<table id=\"report\">";
    }


    public static String htmlTableEnd() {
        return "</table>";
    }


    public static String htmlTableHeader(String text) {
        return htmlTableHeader(text, true);
    }


    public static String htmlTableHeader(String text, boolean escape) {
        return htmlTableHeader(text, 1, 1, null, escape);
    }

    public static String htmlTableHeader(String text, int rowspan, int colspan, String style) {
        return htmlTableHeader(text, rowspan, colspan, style, true);
    }


    /**
     * A span is written only when it is greater than 1, so 1 or less gives a plain "<th>". A null
     * style leaves out the style attribute.
     */
    public static String htmlTableHeader(String text, int rowspan, int colspan, String style, boolean escape) {

        StringBuilder s = new StringBuilder();
        s.appendString("<th");

        if (rowspan > 1) {
            s.appendFormat(" rowspan=\"%d\"", rowspan);
        }

        if (colspan > 1) {
            s.appendFormat(" colspan=\"%d\"", colspan);
        }

        if (style != null) {
            s.appendFormat(" style=\"%s\"", style);
        }

        s.appendFormat(">%s</th>", escape ? htmlEscape(text) : noEscape(text));

        return s.toString();
    }


    public static String htmlTableData(String text) {
        return htmlTableData(text, true);
    }

    public static String htmlTableData(String text, boolean escape) {
        return String.format("<td>%s</td>", escape ? htmlEscape(text) : noEscape(text));
    }

    /**
     * The attributes string goes right after "<td" with no space added, so it must start with a
     * space, e.g. " align=\"right\"". The text is inserted as is, without escaping.
     */
    public static String htmlTableData(String text, String attributes) {
        StringBuilder s = new StringBuilder();
        s.appendString("<td");

        if (!TextUtils.isEmpty(attributes)){
            s.appendString(attributes);
        }
        s.appendFormat(">%s</td>", text);
        return s.toString();

    }

    public static String htmlTableData(String text, Integer colspan, Integer rowspan, String style) {
        return htmlTableData(text, colspan, rowspan, style, true);
    }


    /**
     * Arguments come as colspan then rowspan, the reverse of htmlTableHeader. Null or values of 1
     * or less leave the span out.
     */
    public static String htmlTableData(String text, Integer colspan, Integer rowspan, String style, boolean escape) {


        StringBuilder s = new StringBuilder();
        s.appendString("<td");

        if (rowspan != null && rowspan > 1) {
            s.appendFormat(" rowspan=\"%d\"", rowspan);
        }

        if (colspan != null  && colspan > 1) {
            s.appendFormat(" colspan=\"%d\"", colspan);
        }

        if (style != null) {
            s.appendFormat(" style=\"%s\"", style);
        }

        s.appendFormat(">%s</td>", escape ? htmlEscape(text) : noEscape(text));

        return s.toString();
    }

    public static String htmlTableDataWithStyle(String text, String style) {
        return htmlTableDataWithStyle(text, style, true);
    }

    public static String htmlTableDataWithStyle(String text, String style, boolean escape) {
        return escape ?
        String.format("<td style=\"%s\">%s</td>", style, htmlEscape(text)) : String.format("<td style=\"%s\">%s</td>", style,  noEscape(text));
    }

    /**
     * The class name is not escaped; only the text is.
     */
    public static String htmlTableDataWithClass(String text, String className) {
        return String.format("<td class=\"%s\">%s</td>", className, htmlEscape(text));
    }

    /**
     * Null cssClass or styleArg leaves that attribute out. The same tagName is used to open and
     * close the tag.
     */
    public static String tag(String tagName, String content, String cssClass, String styleArg, boolean escape) {

        StringBuilder s = new StringBuilder();

        s.appendFormat("<%s", tagName);

        if (cssClass != null) {
            s.appendFormat(" class=\"%s\"", cssClass);
        }
        if (styleArg != null) {
            s.appendFormat(" style=\"%s\"", styleArg);
        }

        s.appendString(">" + (escape ? htmlEscape(content) : noEscape(content)));
        s.appendFormat("</%s>", tagName);

        return s.toString();

    }

    /*
    Update css variables in style.css with app's color variables.
     */
    public static String updateStyleColors(String styleFileText) {
        String ns = null;

        Map<String, String> colors = new HashMap<String, String>();
        colors.put("reportBorder", "#006230");
        colors.put("reportHeaderBackground", "#008a52");
        colors.put("reportAltRowBackground", "#e7f7c6");

        ns = styleFileText;
        for (String key : colors.keySet()) {
            // Each "{{key}}" placeholder in the stylesheet becomes its color value. The keys are
            // all different, so the HashMap iteration order does not change the result.
            ns = ns.replaceAll("\\{\\{" + key + "\\}\\}", colors.get(key));
        }

        return ns;
    }
}

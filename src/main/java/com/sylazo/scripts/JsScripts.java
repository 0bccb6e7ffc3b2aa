/*
 * Builds JavaScript source strings for a WebView that find page elements by tap position or CSS
 * selector, read their text or style, and highlight them. Each builder wraps its body in a named
 * function and ends with a call to it, so the value of the evaluated script is that function's
 * return value. The CSS path and text extraction helpers from JsLibrary are built once into static
 * strings and spliced into the builders that need them.
 */
package com.sylazo.scripts;

import android.text.TextUtils;

import com.sylazo.ColorStyle;

public class JsScripts {

    /**
     * Built once when the class loads and reused by every script that inlines extractText.
     */
    public static final String textExtractScript = JsLibrary.textExtractionScript();
    public static final String cssPathScript = JsLibrary.cssPathFinderScript();


    public static String inputListenerScript() {
        // Registers an input handler named func on every input element, removing it first so that
        // repeated injection does not add it twice. func is not defined in this script, so it must
        // already exist in the page.
        return "function enableInputListeners(){" + cssPathScript +
                "var textInputs = document.getElementsByTagName('input');" +
                "for (var i = 0; i < textInputs.length; ++i){" +
                "   textInputs[i].removeEventListener('input', func, true);" +
                "   textInputs[i].addEventListener('input', func, true);" +
                "}}" +
                "enableInputListeners();";
    }

    public static String elementAtPointScript(float x, float y, float viewHeight, float viewWidth) {
        // Scales a tap on the view to page coordinates: a tap at x 200 in a 400-wide view over a
        // 1200-wide window gives x 600. Returns the selector, background colour and outline,
        // joined by semicolons.
        return "function getElement(){" +
                "var x = " + x + " * (window.innerWidth / " + viewWidth + ");\n" +
                "var y = " + y + " * (window.innerHeight / " + viewHeight + ");\n" +
                "var elem = document.elementFromPoint(x, y);" + cssPathScript +
                "var selector = cssPathFinder(elem);" +
                "       return selector + \";\" +" +
                "        window.getComputedStyle( elem ,null).getPropertyValue('background-color') + \";\" +" +
                "       window.getComputedStyle( elem ,null).getPropertyValue('outline');" +
                "}" +
                "getElement();";
    }

    public static String parentElementScript(ColorStyle style) {
        // Starts from the element matching the style's name and climbs past ancestors with exactly
        // the same offset width and height. The result is the first parent whose size differs, and
        // the HTML element stops the climb. Returns the same selector;background;outline triple as
        // elementAtPointScript.
        return "function getElementParent(){" + cssPathScript +
                "var elem = (document.querySelector('" + ActionScripts.escapeJsString(style.getName()) + "'));" +
                "var width = elem.offsetWidth;" +
                "var height = elem.offsetHeight;" +
                "elem = elem.parentNode;" +
                "while (elem.offsetWidth === width && elem.offsetHeight === height && elem.nodeName !== 'HTML'){" +
                "   elem = elem.parentNode;" +
                "}" +
                "if (elem != null){" +
                "   var selector = cssPathFinder(elem);" +
                "   return selector + \";\" +" +
                "    window.getComputedStyle( elem, null).getPropertyValue('background-color') + \";\" +" +
                "   window.getComputedStyle( elem, null).getPropertyValue('outline');" +
                "}" +
                "}" +
                "getElementParent();";
    }

    public static String elementDataScript(String selector) {
        // Returns the element's visible text, with one trimmed text node per line.
        return "function getElementData(){ " +
                "var elem = document.querySelector('" + ActionScripts.escapeJsString(selector) + "');" +
                textExtractScript +
                "return extractText(elem);" +
                "}" +
                "getElementData();";
    }

    public static String clickedElementScript(float x, float y, float viewHeight, float viewWidth) {
        // Uses the same view-to-page scaling as elementAtPointScript but returns only the
        // selector.
        return "function getClickedElement(){" +
                "var x = " + x + " * (window.innerWidth / " + viewWidth + ");\n" +
                "var y = " + y + " * (window.innerHeight / " + viewHeight + ");\n" +
                "var elem = document.elementFromPoint(x, y);" + cssPathScript +
                "var selector = cssPathFinder(elem);" +
                "return selector;" +
                "}" +
                "getClickedElement();";
    }

    public static String highlightScript(ColorStyle style) {
        // An empty style name gives an empty script instead of a highlight call.
        if (!TextUtils.equals(style.getName(), ""))
            return "function highlight(){ " +
                    "var elem = document.querySelector('" + ActionScripts.escapeJsString(style.getName()) + "');" +
                    "elem.style.backgroundColor = '" + style.getColour() + "';" +
                    "elem.style.outline=\"" + style.getDescription() + "\";" +
                    "return;" +
                    "}" +
                    "highlight();";
        return "";
    }
}

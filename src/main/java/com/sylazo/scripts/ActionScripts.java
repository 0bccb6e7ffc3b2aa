/*
 * Builds JavaScript for automated page actions: submitting a form, filling an input, clicking an
 * element and reading an element's text. Each script declares a function and then calls it, so
 * whatever ScheduledJob receives from evaluateJavascript is that function's return value.
 */
package com.sylazo.scripts;

public class ActionScripts {
    public static String submitFormScript(String selector) {
        // Does nothing when no element matches. It returns undefined in both cases, so the caller
        // only learns that the script ran.
        return "function submitForm(){" +
                "var selector = '" + escapeJsString(selector) + "';" +
                "var form = document.querySelector(selector);" +
                "if (form != null){" +
                "form.submit();" +
                "}" +
                "}" +
                "submitForm();";
    }

    public static String setInputScript(String selector, String input) {
        // Sets the value directly, then fires a keyup event and focuses the element so the page's
        // typing listeners can react.
        return "function setInput(){" +
                "var selector = '" + escapeJsString(selector) + "';" +
                "var elem = document.querySelector(selector);" +
                "var event = new Event('keydown');" +
                "var event2 = new Event('keypress');" +
                "var event3 = new Event('keyup');" +
                "elem.value = '" + escapeJsString(input) + "';" +
                "elem.dispatchEvent(event3);" +
                "elem.focus();" +
                "}" +
                "setInput();";
    }

    // Escapes a value for use inside a single-quoted JavaScript string.
    public static String escapeJsString(String value) {
        // A null value stays null, and Java string concatenation then writes the word null into
        // the script as the field's value.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, because escaping them after the quotes would double the
        // backslashes just added; for example it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public static String elementTextScript(String selector) {
        // Returns 'false;' when nothing matches, or otherwise 'true;' followed by the extracted
        // text. The caller therefore splits at the first semicolon only, since the text may
        // contain more semicolons.
        return "function getElementData(){ " +
                JsLibrary.textExtractionScript() +
                "   var elem = document.querySelector('" + escapeJsString(selector) + "');" +
                "       if (elem == null){" +
                "           return 'false;';" +
                "       }else{" +
                "   return 'true;' + extractText(elem);" +
                "}" +
                "}" +
                "getElementData();";
    }

    public static String clickElementScript(String selector) {
        // The inner findElement clicks the first element that matches the selector and answers
        // '1', or '0' when none matches.
        return "function findElementAndClick(){ " +
                "var current = 0;" +
                "var timeouts = [];" +
                "var master_timeout = [];" +
                "var change = true;" +
                "var curr_elem;" +
                "function clearTimeouts(){" +
                "   for (var i = 0; i < timeouts.length; ++i){" +
                "       clearTimeout(timeouts[i]);" +
                "   }" +
                "   timeouts = [];" +
                "}" +
                "function findElement(){" +
                "   var elem = document.querySelector('" + escapeJsString(selector) + "');" +
                "       if (elem == null){" +
                "           return '0';" +
                "       }" +
                "elem.click();" +
                "   return '1';" +
                "}" +
                "return findElement();" +
                "}" +
                "findElementAndClick();";
    }
}

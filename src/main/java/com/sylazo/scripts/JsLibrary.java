/*
 * Holds reusable JavaScript helpers as source strings, which other script builders splice into
 * their own functions. cssPathFinder builds a child-combinator selector for an element. The text
 * extraction block collects the trimmed text of every visible text node under an element.
 */
package com.sylazo.scripts;

public class JsLibrary {

    public static String cssPathFinderScript() {
        // Climbs from the element towards the root, pushing a tag:nth-child(n) step at each level.
        // It stops early at an element with an id, at body or at html. The steps are then reversed
        // and joined with '>', so the third li inside a ul with id menu gives
        // #menu>li:nth-child(3). An empty path gives null. getChildIndex counts the preceding
        // element siblings, so n is that count plus one.
        return "function cssPathFinder(elem){\n" +
                "\n" +
                "    var selector = [];\n" +
                "\n" +
                "    do{\n" +
                "\n" +
                "        if (elem.nodeName === 'HTML'){\n" +
                "            selector.push('html');\n" +
                "            break;\n" +
                "        }\n" +
                "\n" +
                "        if (elem.nodeName === 'BODY'){\n" +
                "            selector.push('body');\n" +
                "            break;\n" +
                "        }\n" +
                "\n" +
                "        if(elem.id) {\n" +
                "            selector.push('#' + elem.id);\n" +
                "            break;\n" +
                "        }\n" +
                "        selector.push(elem.nodeName.toLowerCase() + ':nth-child(' + (getChildIndex(elem) + 1) + ')');\n" +
                "\n" +
                "    } while (elem = elem.parentNode)\n" +
                "\n" +
                "\n" +
                "    return (selector.reverse().join('>')) || null;\n" +
                "\n" +
                "}\n" +
                "\n" +
                "\n" +
                "function getChildIndex(elem){\n" +
                "\n" +
                "    var count = 0;\n" +
                "\n" +
                "    while(elem = elem.previousElementSibling){\n" +
                "        ++count;\n" +
                "    }\n" +
                "\n" +
                "    return count;\n" +
                "}";
    }

    public static String textExtractionScript() {
        // The outer braces form a block, so the helpers and textContent can be pasted inside
        // another function. walkDOM walks depth-first in pre-order. getText keeps non-empty
        // trimmed text nodes (nodeType 3) whose parent is not script, style or noscript.
        // extractText joins these with newlines. textContent is never reset, so within one
        // evaluation every extractText call appends to the earlier results.
        return "{" +
                "var textContent = [];" +
                "function walkDOM(node, func) {\n" +
                "   if (!node){" +
                "        return;" +
                "    }" +
                "    var text = func(node);" +
                "    if (text.length > 0){" +
                "        textContent.push(text);" +
                "    }\n" +
                "    node = node.firstChild;\n" +
                "    while (node) {\n" +
                "        walkDOM(node, func);\n" +
                "        node = node.nextSibling;\n" +
                "    }\n" +
                "}" +
                "function getText(node){" +
                "   if (node.nodeType === 3 && node.parentNode.nodeName.toLowerCase() != 'script' && " +
                "node.parentNode.nodeName.toLowerCase() != 'style' && node.parentNode.nodeName.toLowerCase() != 'noscript') {" +
                "         var text = node.data.trim();\n" +
                "        if (text.length > 0) {" +
                "             return text;" +
                "        }\n" +
                "            }" +
                "     return '';" +
                "}" +
                "function extractText(elem){" +
                "       walkDOM(elem, getText);" +
                "       return textContent.join('\\n');" +
                "}" +
                "}";
    }
}

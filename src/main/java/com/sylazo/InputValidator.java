/*
 * Checks numeric text typed by a user against optional minimum and maximum bounds, comparing the
 * values as BigDecimal after removing commas. validate takes one of two paths. The simple check
 * accepts everything when empty input is allowed and otherwise tests the range. The rule check
 * also compares the input with the previous input and then records it. setType stores a type code
 * and picks a matching regular expression, which callers read through getPattern.
 */
package com.sylazo;

import android.text.TextUtils;

import java.math.BigDecimal;

public class InputValidator {

    protected String pattern;
    protected int type;
    private String minValue;
    private String maxValue;
    private int limit;
    private boolean rangeMode;
    private String lastInput;
    private boolean minEnabled;
    private boolean maxEnabled;
    private boolean useSimpleCheck;
    private boolean allowEmpty;
    private boolean ready;

    public InputValidator() {
        ready = false;
        this.rangeMode = false;
        // Both flags are computed only here, from minValue and maxValue as they stand before any
        // setter has run.
        this.minEnabled = minValue != null;
        this.maxEnabled = maxValue != null;
        this.allowEmpty = false;
    }

    private boolean exceedsMinimum(String min, String input) {
        return minEnabled && compareGreater(min, input, false);
    }

    private boolean compareGreater(String value, String against, boolean allowEqual) {
        boolean result;

        // An empty side, or text that is not a number, compares as false.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(against)) {
            result = false;
        } else {
            try {
                // Commas are removed first, so "1,000" parses as 1000; text that BigDecimal
                // rejects, such as "12a", makes the comparison false.
                BigDecimal value2 = new BigDecimal(value.replace(",", ""));
                BigDecimal min2 = new BigDecimal(against.replace(",", ""));

                if (allowEqual) {
                    result = value2.compareTo(min2) >= 0;
                } else {
                    result = value2.compareTo(min2) > 0;
                }
            } catch (NumberFormatException e) {
                result = false;
            }
        }
        return result;
    }

    private boolean belowMaximum(String max, String input) {
        return maxEnabled && compareLess(max, input, false);
    }

    private boolean compareLess(String value, String against, boolean allowEqual) {
        boolean result;

        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(against)) {
            result = false;
        } else {
            try {
                BigDecimal value2 = new BigDecimal(value.replace(",", ""));
                BigDecimal max2 = new BigDecimal(against.replace(",", ""));

                if (allowEqual) {
                    result = value2.compareTo(max2) <= 0;
                } else {
                    result = value2.compareTo(max2) < 0;
                }
            } catch (NumberFormatException e) {
                result = false;
            }
        }
        return result;
    }

    private boolean acceptsValue(String input) {
        return allowEmpty || inRange(input);
    }

    /**
     * Range mode needs min <= input <= max; otherwise input < max or input > min is enough. With
     * min "1" and max "10", "1,000" fails range mode (1000 > 10) but passes the other mode (1000 >
     * 1). A null or empty bound makes its own comparison false.
     */
    private boolean inRange(String input) {
        boolean result = false;
        if (isRangeMode()) {
            if (compareGreater(input, minValue, true) && compareLess(input, maxValue, true)) {
                result = true;
            }
        } else {
            if (compareLess(input, maxValue, false) || compareGreater(input, minValue, false)) {
                result = true;
            }
        }
        return result;
    }

    private boolean matchesAnyRule(String input) {
        // Throws if input is null. On the first call lastInput is null, so with allowEmpty set any
        // non-null input passes; later, input equal to the previous input must pass one of the
        // other checks.
        return ((!input.equals(lastInput)) && allowEmpty) || inRange(input) || exceedsMinimum(input, lastInput)
                || belowMaximum(input, lastInput);

    }

    public void setPatternType(int type) {
        switch (type) {
            case 0:
                // Accepts an optional minus sign, then digits either plain or in comma-grouped
                // threes, then an optional decimal fraction; type 1 allows digits only and type 2
                // a single digit, while any other type keeps the current pattern.
                pattern = "[-]?(((\\d{1,3}(,\\d{3})+))|\\d+)(\\.\\d+)?";
                break;
            case 1:
                pattern = "\\d+";
                break;
            case 2:
                pattern = "\\d";
                break;
            default:
                break;
        }
    }

    /**
     * The argument is unboxed, so null throws NullPointerException.
     */
    public void setUseSimpleCheck(Boolean useSimpleCheck) {
        this.useSimpleCheck = useSimpleCheck;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    public boolean isAllowEmpty() {
        return allowEmpty;
    }

    public void setType(int type) {
        this.type = type;
        setPatternType(type);
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public void setRangeMode(boolean rangeMode) {
        this.rangeMode = rangeMode;
    }

    public boolean isReady() {
        return ready;
    }

    public String getMinValue() {
        return minValue;
    }

    /**
     * The main validation method.
     *
     * @param input the string to validate
     * @return true if the specified string is accepted; false otherwise
     */
    public boolean validate(String input) {

        boolean result;

        // Only the rule path updates lastInput, so switching paths between calls leaves it at the
        // last input that the rule path checked.
        if (useSimpleCheck) {
            result = acceptsValue(input);
        } else {
            result = matchesAnyRule(input);
            lastInput = input;
        }
        return result;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public int getType() {
        return type;
    }

    public String getPattern() {
        return pattern;
    }

    public int getLimit() {
        return limit;
    }

    public Boolean isRangeMode() {
        return rangeMode;
    }
}

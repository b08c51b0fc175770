/*
 * Parses an arithmetic expression string into a binary tree of nodes and evaluates it as a double.
 * evaluateExpression is the entry point: parse splits the text at the rightmost lowest-precedence
 * operator outside parentheses, splitAt builds left and right child nodes that parse themselves
 * recursively, and evaluate computes the result from the leaves up. Leaves hold numbers read by
 * Double.parseDouble. Errors come back through the one-element array passed to evaluateExpression.
 */
package com.syrevan.ucp_universal;

public class ExpressionNode {
    private double value;
    private int operator; // 0=value 1=+ 2=- 3=* 4=/ 5=^ 
    private ExpressionNode left = null;
    private ExpressionNode right = null;
    private boolean isOperation = false;
    private boolean error;
    private String expression;

    /**
     * Sets the operator from the character at i and parses the text on each side as a child; the
     * operator character itself belongs to neither child.
     */
    private void splitAt(int i) {

        switch (this.expression.charAt(i)) {
        case '+':
            operator = 1;
            break;
        case '-':
            operator = 2;
            break;
        case '*':
            operator = 3;
            break;
        case '/':
            operator = 4;
            break;
        case '^':
            operator = 5;
            break;
        }

        isOperation = true;

        left = new ExpressionNode();
        left.setExpression(expression.substring(0, i));
        left.parse();

        right = new ExpressionNode();
        right.setExpression(
                expression.substring(i + 1, expression.length()));
        right.parse();
    }

    private void setExpression(String expression) {
        this.expression = expression;
    }

    private void parse() {

        // Parentheses that enclose the whole expression are stripped repeatedly, so "((2+3))" is
        // parsed as "2+3".
        while (isWrappedInParens(this.expression)) {
            this.expression = this.expression.substring(1,
                    this.expression.length() - 1);
        }

        // Step 1: Find the rightmost + or -, but not if it is a unary operator
        int i;
        // Scanning right to left with a depth counter skips operators inside parentheses, because
        // a closing parenthesis raises the depth and an opening one lowers it; splitting at the
        // rightmost + or - makes these operators left-associative, so "8-3-2" becomes (8-3)-2 = 3.
        int parenCount = 0;
        for (i = this.expression.length() - 1; i >= 0; i--) {
            if(((this.expression.charAt(i) == '+')
                || (this.expression.charAt(i) == '-')) && (parenCount == 0)) {
                // A sign at position 0, or one that follows another operator or an exponent
                // letter, belongs to a number and is not a split point: "-3+4" splits only at +,
                // leaving "-3" for parseDouble, and "1e-5" is not split at all.
                if(i != 0){
                    // Only split if the preceding character is not an operator
                    // or an exponent marker
                    if((this.expression.charAt(i-1) != '-') &&
                        (this.expression.charAt(i-1) != '+') &&
                        (this.expression.charAt(i-1) != '*') &&
                        (this.expression.charAt(i-1) != '/') &&
                        (this.expression.charAt(i-1) != '^') &&
                        (this.expression.charAt(i-1) != 'e') &&
                        (this.expression.charAt(i-1) != 'E')){
                        splitAt(i);
                        return;
                    }
                }
            }
            if(this.expression.charAt(i) == ')') parenCount++;
            if(this.expression.charAt(i) == '(') parenCount--;			
        }

        // Step 2: Find rightmost * or /
        for (i = this.expression.length() - 1; i >= 0; i--) {
            // Multiplication and division are split only when no + or - qualified, so they bind
            // tighter; the rightmost again wins, giving "8/4/2" = (8/4)/2 = 1.
            if((((this.expression.charAt(i) == '*')) || (this.expression.charAt(i) == '/'))
                && (parenCount == 0)) {
                if(i != 0) {
                    splitAt(i);
                    return;
                }
            }
            if(this.expression.charAt(i) == ')') parenCount++;
            if(this.expression.charAt(i) == '(') parenCount--;			
        }

        // Step 3: Find rightmost ^
        for (i = this.expression.length() - 1; i >= 0; i--) {
            // Powers are split last and also at the rightmost ^, so "2^3^2" evaluates as (2^3)^2 =
            // 64.
            if((((this.expression.charAt(i) == '^')))
                && (parenCount == 0)) {
                if(i != 0) {
                    splitAt(i);
                    return;
                }
            }
            if(this.expression.charAt(i) == ')') parenCount++;
            if(this.expression.charAt(i) == '(') parenCount--;			
        }

        // Step 4: No operator left to split at, so it must just be a
        // number
        isOperation = false;
        // Text that is not a number, including an empty side such as the one in "2+", makes
        // parseDouble throw NumberFormatException, which evaluateExpression catches.
        this.value = Double.parseDouble(this.expression);
        if (Double.isNaN(this.value)) {
            this.error = true;
        }
    }

    /**
     * True only when the first and last characters form one matching pair: in "(1)+(2)" the inner
     * text "1)+(2" takes the depth below zero, so that expression is not treated as wrapped.
     */
    private boolean isWrappedInParens(String expr) {
        if (expr.length() <= 0)
            return false;
        if (expr.charAt(0) != '(')
            return false;
        if (expr.charAt(expr.length() - 1) != ')')
            return false;
        // Empty parentheses do not count as wrapping
        if (expr.length() < 3)
            return false;

        int parenCount = 0;
        for (int i = 1; i <= expr.length() - 2; i++) {
            if (expr.charAt(i) == ')')
                parenCount--;
            if (expr.charAt(i) == '(')
                parenCount++;
            if (parenCount < 0)
                return false;
        }

        return true;
    }

    /**
     * Evaluates both children first and then applies the operator; a NaN or infinite result, as
     * from "1/0", throws NumberFormatException.
     */
    public double evaluate() {
        double result = 0;
        if (isOperation) {
            double leftResult = left.evaluate();
            double rightResult = right.evaluate();
            switch (operator) {
            case 1:
                result = leftResult + rightResult;
                break;
            case 2:
                result = leftResult - rightResult;
                break;
            case 3:
                result = leftResult * rightResult;
                break;
            case 4:
                result = leftResult / rightResult;
                break;
            case 5:
                result = Math.pow(leftResult, rightResult);
                break;
            }

            if (Double.isNaN(result)
                || (result == Double.NEGATIVE_INFINITY)
                || (result == Double.POSITIVE_INFINITY)) {
                throw new NumberFormatException();
            }
        } else {
            result = this.value;
        }

        return result;
    }

    /**
     * Evaluates a double expression string and returns a double value.
     * 
     * @param expression
     *        A string containing the expression
     * @param error
     *        A boolean error flag
     * @return A double value corresponding to the argument
     */
    public double evaluateExpression(String expression, boolean[] error) {
        // error must have at least one element and serves as an output flag; any
        // NumberFormatException from parsing or evaluation yields 0 with error[0] set to true.
        double result;
        this.error = false;
        this.expression = expression;
        try {
            parse();
            result = evaluate();
        } catch (NumberFormatException e) {
            result = 0;
            this.error = true;
        }
        if (this.error) {
            error[0] = true;
        } else {
            error[0] = false;
        }
        return result;
    }
}

/*
 * Compiles a text formula for one coordinate of a parametric surface, written in u and v, into a
 * postfix opcode array by recursive descent, with one method per precedence level from the
 * conditional down to single factors. Each level parses its operands first and then appends its
 * operator, so pfchar ends up in evaluation order, and numeric constants sit in pffloat at the
 * same index as their 'V' opcode. The shared cursor pos and lastChar drive all lookahead through
 * readChar and nextIs. OK and messageGiven carry a failure upward so that the first syntax error
 * is reported against the matching input field and the levels above it do not report it again.
 */
package am.graphics.funcxy;

import android.widget.EditText;

public class UVexpression {
    Basic funcxy;
    static Data d;
    String buf, XorYorZ;
    char lastChar;
    char type;
    double x, y, value, lastNum;
    /**
     * OK turns false on a parse failure and nothing in the parse sets it back; messageGiven stops
     * outer levels from reporting the same failure again while the recursion unwinds.
     */
    boolean OK = true, messageGiven = false, warningGiven = false;
    /**
     * pos is the index of the next unread character of buf; openextra is the count of opening
     * brackets minus closing ones, passed along with every syntax error.
     */
    int pos = 0, openextra;

    /**
     * Stores one opcode. Past 990 slots the expression is too complex: nothing more is stored and
     * the parse fails, so 1000 slots are never passed.
     */
    void storepf(char c) {
        // The limit leaves headroom below 1000 because the conditional, || and && code also
        // reserves two jump slots with pfn += 2, outside this check.
        if (pfn > 990) {
            if (!messageGiven)
                funcxy.showMessage("Expression too complex");
            messageGiven = true;
            OK = false;
        } else
            pfchar[pfn++] = c;
    }

    /**
     * pfchar holds opcodes and two-character jump addresses; pffloat is indexed in step with it,
     * so a constant is meaningful only at the index of a 'V' opcode.
     */
    char[] pfchar = new char[1000];
    double[] pffloat = new double[1000];
    int pfn = 0;

    UVexpression(Basic funcxy, String buf, String XorYorZ) {
        this.funcxy = funcxy;
        this.XorYorZ = XorYorZ;
        funcxy.objReady = false;
        if (buf.equals(this.buf)) {
            messageGiven = false;
            warningGiven = false;
            return;
        }

        this.buf = buf;
        OK = true;
        // Bracket balance is counted over the whole text before parsing, so openextra describes
        // the full formula rather than how far the parse got.
        parenDifferenceCheck();
        expression();
        // expression() returns at the first character no rule accepts, so any character still
        // unread here, such as the second '<' in a<b<c, is left-over input; pos - 1 is the index
        // of that character.
        if (readChar()) {
            if (!messageGiven && pos > 0)
                this.funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), pos - 1, openextra);
            OK = false;
            messageGiven = true;
        }
        // Both flags are cleared after reporting so that a later parse can report its own errors.
        messageGiven = false;
        warningGiven = false;
    }

    void parenDifferenceCheck() {
        openextra = 0;
        // All three bracket kinds count alike, matching pfactor, which accepts any closer after
        // any opener; "(a]" balances to zero.
        for (int i = 0; i < buf.length(); i++) {
            char ch = buf.charAt(i);
            if (ch == '(' || ch == '{' || ch == '[')
                openextra++;
            if (ch == ')' || ch == '}' || ch == ']')
                openextra--;
        }
    }

    /**
     * Skips only spaces and newlines. At the end of the text it returns false and leaves lastChar
     * unchanged; otherwise it consumes the character and stores it in lastChar.
     */
    boolean readChar() {
        while (true) {
            if (pos == buf.length())
                return false;
            char ch = buf.charAt(pos++);
            if (ch == ' ' || ch == '\n')
                continue;
            lastChar = ch;
            return true;
        }
    }

    /**
     * Consumes the next non-blank character only if it equals c. On a mismatch pos moves back by
     * one, so that character will be read again while blanks before it stay skipped, and lastChar
     * is restored so a failed probe leaves the caller's state as it was.
     */
    boolean nextIs(char c) {
        char sv = lastChar;
        if (readChar())
            if (c == lastChar)
                return true;
            else
                pos--;
        lastChar = sv;
        return false;
    }

    /**
     * Matches a two-character operator such as "<=" as a unit; if the second character differs,
     * pos returns to before the first so the caller can still try "<" alone.
     */
    boolean nextIs2(char c1, char c2) {
        int savePos = pos;
        if (nextIs(c1) && nextIs(c2))
            return true;
        pos = savePos;
        return false;
    }

    /**
     * Parses cond ? a : b. Both branches recurse into expression, so a ? b : c ? d : e nests to
     * the right. The output is cond, '?', two jump slots, the then branch, ':', two jump slots,
     * the else branch.
     */
    void expression() {
        logical_or_exp();
        if (!OK) {
            return;
        }

        if (nextIs('?')) {
            int savePos = pos;
            storepf('?');
            int addr1 = pfn;
            // A jump target is split base 100 into two chars, high part first: pfn 345 is stored
            // as 3 and 45.
            pfn += 2;
            expression();
            if (!OK) {
                return;
            }
            if (nextIs(':')) {
                int savePos1 = pos;
                storepf(':');
                int addr2 = pfn;
                pfn += 2;
                // the '?' jump goes to the start of the else branch
                pfchar[addr1] = (char) (pfn / 100);
                pfchar[addr1 + 1] = (char) (pfn % 100);
                expression();
                if (!OK) {
                    if (!funcxy.errorShown) {
                        funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos1, openextra);
                        funcxy.errorShown = true;
                    }
                    return;
                }
                // The ':' slots receive the index just past the else branch, which is the end of
                // the whole conditional.
                pfchar[addr2] = (char) (pfn / 100);
                pfchar[addr2 + 1] = (char) (pfn % 100);
            } else {
                // A '?' with no matching ':' fails the parse and is reported at the position just
                // after the '?'.
                OK = false;
                if (!funcxy.errorShown) {
                    funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos, openextra);
                    funcxy.errorShown = true;
                }
                return;
            }
        }
    }

    /**
     * Left-associative chain of '||' terms; a single '|' is accepted as the same operator.
     */
    void logical_or_exp() {
        logical_and_exp();
        while (true) {
            // Checked on every round because each operator adds four slots, two of them written
            // outside storepf's own limit.
            if (pfn > 990) {
                if (!funcxy.errorShown) {
                    funcxy.showMessage("Expression too complex");
                }
                funcxy.errorShown = true;
                OK = false;
                return;
            }
            if (nextIs2('|', '|') || nextIs('|')) {
                // Layout is left, 'O', two jump slots, right, '|', and the slots get the index
                // just after '|'. With left in 0..4, 'O' lands at 5 and the slots at 6 and 7; if
                // right fills 8..10, '|' is at 11 and the slots hold 0 and 12.
                storepf('O');
                int addr = pfn;
                pfn += 2;
                logical_and_exp();
                storepf('|');
                pfchar[addr] = (char) (pfn / 100);
                pfchar[addr + 1] = (char) (pfn % 100);
            } else
                break;
        }
    }

    /**
     * Same scheme as logical_or_exp with 'A' and '&', accepting '&' or '&&'; it binds tighter
     * because each operand is a relational_exp.
     */
    void logical_and_exp() {
        relational_exp();
        while (true) {
            if (pfn > 990) {
                if (!funcxy.errorShown) {
                    funcxy.showMessage("Expression too complex");
                }
                funcxy.errorShown = true;
                OK = false;
                return;
            }
            if (nextIs2('&', '&') || nextIs('&')) {
                storepf('A');
                int addr = pfn;
                pfn += 2;
                relational_exp();
                storepf('&');
                pfchar[addr] = (char) (pfn / 100);
                pfchar[addr + 1] = (char) (pfn % 100);
            } else
                break;
        }
    }

    /**
     * Builds the label shown with syntax errors: "y" gives "y = y(u, v): ".
     */
    String extend(String XorYorZ) {
        return XorYorZ + " = " + XorYorZ + "(u, v): ";
    }

    /**
     * Allows at most one comparison, with no loop, between two additive expressions. Opcodes are
     * '=' for = or ==, '@' for !=, '%' for <=, '$' for >=, and '<' or '>' as written. The
     * two-character forms are tried before '<' and '>' so that "<=" is not split into '<' and '='.
     */
    void relational_exp() {
        int savePos = pos;
        additive_exp();
        if (!OK && !messageGiven) {
            funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos, openextra);
            messageGiven = true;
        }
        int savePos1 = pos;
        if (nextIs2('=', '=') || nextIs('=')) {
            additive_exp();
            storepf('=');
        } else if (nextIs2('!', '=')) {
            additive_exp();
            storepf('@');
        } else if (nextIs2('<', '=')) {
            additive_exp();
            storepf('%');
        } else if (nextIs2('>', '=')) {
            additive_exp();
            storepf('$');
        } else if (nextIs('<')) {
            additive_exp();
            storepf('<');
        } else if (nextIs('>')) {
            additive_exp();
            storepf('>');
        }
        if (!OK && !messageGiven) {
            funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos1, openextra);
            messageGiven = true;
        }
    }

    /**
     * Left-associative: each new operator follows the running result, so a - b - c yields a b - c
     * -, meaning (a - b) - c.
     */
    void additive_exp() {
        int savePos = pos;
        mult_exp();
        if (!OK && !messageGiven) {
            funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos, openextra);
            messageGiven = true;
        }
        while (true) {
            if (pfn > 990) {
                if (!messageGiven) {
                    funcxy.showMessage("Expression too complex");
                    messageGiven = true;
                }
                OK = false;
                return;
            }
            int savePos1 = pos;
            if (nextIs('+')) {
                mult_exp();
                if (!OK && !messageGiven) {
                    funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos1, openextra);
                    messageGiven = true;
                }
                storepf('+');
            } else if (nextIs('-')) {
                mult_exp();
                if (!OK && !messageGiven) {
                    funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos1, openextra);
                    messageGiven = true;
                }
                storepf('-');
            } else
                break;
        }
    }

    /**
     * Same left-associative loop for '*' and '/', but a failed operand returns at once without
     * appending the operator.
     */
    void mult_exp() {
        int savePos = pos;
        unary_exp();
        if (!OK) {
            if (!messageGiven) {
                funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos, openextra);
            }
            messageGiven = true;
            return;
        }
        while (true) {
            int savePos1 = pos;
            if (nextIs('*')) {
                unary_exp();
                if (!OK) {
                    if (!messageGiven)
                        funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos1, openextra);
                    messageGiven = true;
                    return;
                }
                storepf('*');
            } else if (nextIs('/')) {
                unary_exp();
                if (!OK) {
                    if (!messageGiven)
                        funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos1, openextra);
                    messageGiven = true;
                    return;
                }
                storepf('/');
            } else
                break;
        }
    }

    /**
     * Prefix '-' emits 'U' after its operand, '!' emits '!', and a prefix '+' emits nothing.
     * Otherwise a factor may be followed by '^' whose right side is again a unary_exp, so powers
     * group to the right and bind tighter than a leading minus: -2^2 gives 2 2 ^ U, and 2^3^2
     * gives 2 3 2 ^ ^.
     */
    void unary_exp() {
        if (nextIs('-')) {
            unary_exp();
            storepf('U');
        } else if (nextIs('!')) {
            unary_exp();
            storepf('!');
        } else if (nextIs('+')) {
            unary_exp();
        } else {
            int savePos = pos;
            pfactor();
            if (!OK) {
                if (!messageGiven) {
                    funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos, openextra);
                    messageGiven = true;
                }
                return;
            }

            if (nextIs('^')) {
                int savePos1 = pos;
                unary_exp();
                storepf('^');
                if (!OK) {
                    if (!messageGiven)
                        funcxy.paramSurfSyntaxError(edText(XorYorZ), extend(XorYorZ), savePos1, openextra);
                    messageGiven = true;
                }
            }
        }
    }

    /**
     * Picks the input field that receives the error marker: "x" and "y" map to their own fields
     * and any other name maps to the z field.
     */
    EditText edText(String XorYorZ) {
        return XorYorZ.equals("x") ? funcxy.paramsurf.etxuv : XorYorZ.equals("y") ? funcxy.paramsurf.etyuv : funcxy.paramsurf.etzuv;
    }

    /**
     * Parses one operand: a bracketed expression, a number, u or v, theta, phi, pi, or a named
     * function call. A function parses its argument through expression() and appends its opcode
     * after it.
     */
    void pfactor() {
        int savePos = pos;
        char sv = lastChar;
        // Any of the three openers may be closed by any of the three closers.
        if (nextIs('(') || nextIs('{') || nextIs('[')) {
            expression();
            if (nextIs(')') || nextIs(']') || nextIs('}')) {
            } else {
                OK = false;
            }
            return;
        }

        if (number()) {
            // The constant is written at the current pfn before storepf advances it, which keeps
            // the value at the same index as its 'V'.
            pffloat[pfn] = lastNum;
            storepf('V');
            return;
        }
        // Reached when the text ends where an operand is required, as in "u +".
        if (!readChar()) {
            if (pos == buf.length()) {
                if (!messageGiven) {
                    funcxy.showMessage("Expression for " + XorYorZ + " incorrect");
                }
                messageGiven = true;
                OK = false;
            }
            return;
        }
        char u = lastChar;

        // A letter other than u and v must start one of the recognised names; u and v skip this
        // block and are stored as their own opcode at the end.
        if (u != 'u' && u != 'v') {
            // "theta" is stored as 'h', and just below "phi" is stored as 'i'.
            if (u == 't' && nextIs('h') && nextIs('e') && nextIs('t') && nextIs('a')) {
                storepf('h');
                return;
            }
            if (lastChar == 'p' && nextIs('h') && nextIs('i')) {
                storepf('i');
                return;
            }
            // After the "phi" test fails, "pi" in either case becomes the constant Math.PI under a
            // 'V' opcode.
            if (lastChar == 'p' || lastChar == 'P') {
                if (!readChar()) {
                    OK = false;
                    return;
                }
                if (lastChar == 'i' || lastChar == 'I') {
                    pffloat[pfn] = Math.PI;
                    storepf('V');
                    return;
                } else
                    OK = false;

            }
            // first letter of the function name
            char func = lastChar;
            // "abs(" gives 'a'; "asin(", "acos(" and "atan(" give 'S', 'C' and 'T'. When nothing
            // matches, fname keeps the 'x' marker and the factor fails.
            if (func == 'a') {
                if (!readChar()) {
                    OK = false;
                }
                char second = lastChar;
                if (second == 'b' && nextIs('s') && nextIs('(')) {
                    expression();
                    if (!nextIs(')')) {
                        OK = false;
                    }
                    storepf('a');
                    return;
                }
                int fname = 'x';
                if (second == 'c' || second == 's') {
                    if (second == 's' && nextIs('i') && nextIs('n') && nextIs('(')) {
                        fname = 'S';
                    } else if (nextIs('o') && nextIs('s') && nextIs('(')) {
                        fname = 'C';
                    } else if (nextIs('a') && nextIs('n') && nextIs('(')) {
                        fname = 'T';
                    }
                } else if (second == 't') {
                    if (nextIs('a') && nextIs('n') && nextIs('(')) {
                        fname = 'T';
                    }
                }
                if (fname == 'x') {
                    OK = false;
                    return;
                }
                expression();
                if (!nextIs(')')) {
                    OK = false;
                }
                storepf((char) fname);
                return;
            }
            // "cos(" gives 'c' and "ceil(" gives 'z'; any other name starting with 'c' fails.
            if (func == 'c') {
                if (!readChar()) {
                    OK = false;
                }
                if (lastChar == 'o' && nextIs('s') && nextIs('(')) {
                    expression();
                    if (!nextIs(')')) {
                        OK = false;
                    }
                    storepf('c');
                    return;
                } else if (lastChar == 'e' && nextIs('i') && nextIs('l') && nextIs('(')) {
                    expression();
                    if (!nextIs(')'))
                        OK = false;
                    storepf('z');
                    return;
                } else
                    OK = false;
                return;
            } else if (func == 's') {
                if (!readChar()) {
                    OK = false;
                }
                if (lastChar == 'i' && nextIs('n') && nextIs('(')) {
                    expression();
                    if (!nextIs(')')) {
                        OK = false;
                    }
                    storepf('s');
                    return;
                } else if (lastChar == 'q' && nextIs('r') && nextIs('t') && nextIs('(')) {
                    expression();
                    if (!nextIs(')')) {
                        OK = false;
                    }
                    storepf('q');
                    return;
                } else
                    OK = false;
                return;
            } else if (func == 'f') {
                // "floor(" gives 'f'; another name starting with 'f' goes on to the two-argument
                // check below.
                if (nextIs('l') && nextIs('o') && nextIs('o') && nextIs('r') && nextIs('(')) {
                    expression();
                    if (!nextIs(')')) {
                        OK = false;
                    }
                    storepf('f');
                    return;
                }
            }
            // three-letter functions are stored under their first letter
            if (func == 't' || func == 'e' || func == 'l') {
                // 't' must be followed by "an", 'e' by "xp" and 'l' by "og", then '(' , so tan(,
                // exp( and log( store 't', 'e' and 'l'.
                if (func == 't' ? nextIs('a') && nextIs('n') : func == 'e' ? nextIs('x') && nextIs('p') : nextIs('o') && nextIs('g')) {
                    if (readChar() && lastChar == '(') {
                        expression();
                        storepf(func);
                        if (!nextIs(')'))
                            OK = false;
                    } else
                        OK = false;
                } else
                    OK = false;
            } else if (func == 'm' || func == 'f') {
                if (nextIs('a') && nextIs('x') && nextIs('(')) {
                    expression();
                    if (nextIs(',')) {
                        expression();
                        if (!nextIs(')'))
                            OK = false;
                        storepf('M');
                    } else
                        OK = false;
                } else if (nextIs('i') && nextIs('n') && nextIs('(')) {
                    expression();
                    if (nextIs(',')) {
                        expression();
                        if (!nextIs(')'))
                            OK = false;
                        storepf('m');
                    } else
                        OK = false;
                } else
                    OK = false;
            } else {
                // An unrecognised name rewinds pos and lastChar to where this factor began before
                // failing.
                pos = savePos;
                lastChar = sv;
                OK = false;
            }

            return;
        }

        // Only u or v get here, and each is stored as its own letter.
        storepf(u);
    }

    /**
     * Reads an unsigned decimal literal such as 12.5 or .5; when there is none, pos returns to
     * where it started so pfactor can try a name instead. A sign is handled by unary_exp.
     */
    boolean number() {
        int savePos = pos;
        // Also skips tabs and other whitespace that readChar passes through.
        do
            if (!readChar()) {
                pos = savePos;
                return false;
            }
        while (Character.isWhitespace(lastChar));

        int numPos; // digits after the decimal point, -1 before it
        if (lastChar == '.') {
            if (!readChar()) {
                pos = savePos;
                return false;
            }
            numPos = 0;
        } else
            numPos = -1;
        if (!Character.isDigit(lastChar)) {
            pos = savePos;
            return false;
        }

        double result = 0;
        // Digits are gathered as one integer while numPos counts digits after the point; a second
        // '.' ends the number like any other non-digit.
        while (true) {
            if (lastChar == '.' && numPos < 0) {
                numPos = 0;

            } else {
                if (!Character.isDigit(lastChar)) {
                    // The character that ended the number is handed back, but blanks skipped
                    // before it stay consumed.
                    pos--;
                    break;
                }
                result *= 10;
                result += lastChar - '0';
                if (numPos >= 0)
                    numPos++;
            }
            if (!readChar())
                break;
        }

        // Scales by 0.1 once per fractional digit: "12.5" collects 125 with numPos 1 and yields
        // 12.5, while "3." keeps numPos 0 and yields 3.
        while (numPos > 0) {
            result *= 0.1;
            numPos--;
        }

        lastNum = result;
        return true;
    }

}

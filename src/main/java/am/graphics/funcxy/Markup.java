/*
 * Translates an expression typed for the plotter into TeX markup for MathJax by recursive descent,
 * writing output as it reads input. makeMathJax stores the text and starts expressionTex, which
 * descends through the conditional, or, and, relational, additive, multiplicative, unary and
 * factor levels, each calling the next tighter one. All levels share the read cursor pos, the last
 * read character lastChar and the growing output sTex. Several levels record an sTex length first
 * and later cut or splice text at that offset, to move a condition behind its value or to group a
 * numerator. Errors never throw: they clear OK and parsing goes on.
 */
package am.graphics.funcxy;

//------------------------------------------------------------------------------------
public class Markup {
    /**
     * Input text; pos only moves forward through it, apart from the one-character backtracks in
     * nextIs, number and the default atom case.
     */
    String buf;
    Basic funcxy;
    /**
     * Output accumulator. makeMathJax resets neither it nor pos, so a second call on the same
     * instance appends to the first result and resumes reading at the old cursor.
     */
    String sTex= "";
    /**
     * Compared against 990 by the or, and and additive levels. The logical levels show the
     * complexity message at most once per instance through messageGiven, while the additive level
     * instead clears OK and stops.
     */
    int pfn= 0;
    int pos= 0;
    boolean messageGiven;
    /**
     * lastChar holds the most recent non-blank character from readChar. nextIs and nextIs2 restore
     * it when a test fails, so the caller still sees the character it read.
     */
    char lastChar= '@', type;
    float value;
    /**
     * Set false on syntax errors and never set back to true by this class.
     */
    boolean OK= true;
    String message= "";
    boolean done= false;
//------------------------------------------------------------------------------------
    // find the corresponding closing parenthesis
    int findClose(String s, int i) {
        // level counts open parentheses and starts at 1 because the caller has already consumed
        // the '(' and passes the index just after it. Example: for "(a+b)/c" with i=1, the ')' at
        // index 4 brings level to 0 and 4 is returned.
        int level= 1;
        for (; i<s.length(); i++) {
            if (s.charAt(i)==')') {
                level--;
                if (level == 0) return i;
            }
            if (s.charAt(i)=='(')
                level++;
        }
        // Returns 0 when no match exists, so slashAfterPos then tests the character at index 1.
        return 0;
    }
//------------------------------------------------------------------------------------
    // make MathJax TeX markup from buffer
    String makeMathJax(Basic funcxy, String s) {
        this.funcxy= funcxy;
        buf= s;
        expressionTex();
        return sTex;
    }
//------------------------------------------------------------------------------------
    // parse ternary "conditional" expression p?q:r
    void expressionTex() {
        // Each conditional level wraps its output in braces so it forms one TeX group; p1 marks
        // where the condition's text starts.
        sTex+= "{";                             // opening
        int p1= sTex.length();                  // position after the opening
        logical_or_expTex();                    // parse the condition
        if (nextIs('?')) { // ternary conditional is present
            // complex() returns false, so the inline ? : form is never taken and every conditional
            // becomes a cases block.
            if (complex()) {
                sTex+= "\\;\\; ? \\;\\;\\;\\; ";
                expressionTex();                // parse first expression
                if (nextIs(':')) {
                    sTex+= "\\;\\; : \\;\\;";
                    expressionTex();            // parse 2nd expression
                }
            } else {
                // convert to \begin{cases}expr if cond, otherwise expr...\end{cases}
                int p2= sTex.length();
                // p2 marks the end of the condition text. The value is parsed after the cases
                // opener, then the condition is copied behind "if" and cut from its original
                // place; "x>0?x:0" comes out roughly as {\begin{cases}{x}& \text{ if
                // }{x}\gt{0}\\{0}&\text{ otherwise }\end{cases}}. Values are parsed at the or
                // level rather than by expressionTex, so a conditional inside a value needs
                // parentheses.
                sTex+= "\\begin{cases}";
                logical_or_expTex();            // parse first expression
                sTex+= "& \\text{ if }"+sTex.substring(p1, p2)+"\\\\";
                sTex= sTex.substring(0,p1) + sTex.substring(p2);
                // The result is ignored, so a missing ':' does not stop the parse; the else value
                // is read from wherever the cursor stands.
                nextIs(':');
                p1= sTex.length();
                logical_or_expTex();            // parse 2nd expression
                // Each further '?' means the text just parsed as the else value was really another
                // condition. It is moved behind "otherwise, if" by the same cut-and-append, and
                // the next value follows it.
                while (nextIs('?')) {
                    int p3= sTex.length();
                    logical_or_expTex();
                    sTex += "& \\text{ otherwise, if }"+ sTex.substring(p1, p3) + "\\\\";
                    sTex = sTex.substring(0, p1) + sTex.substring(p3);
                    nextIs(':');
                    p1 = sTex.length();
                    logical_or_expTex();        // parse second expression
                }
                // The last value parsed becomes the default row.
                sTex+="&\\text{ otherwise }";
                sTex += "\\end{cases}";
            }
        }
        sTex+= "}";                             // closing
    }
//------------------------------------------------------------------------------------
    // parse "or" expression p||q
    void logical_or_expTex() {
        logical_and_expTex();
        while (true) {
            // This limit check only reports; parsing continues.
            if (pfn>990) {
                if (!messageGiven) funcxy.showMessage("Expression too complex");
                messageGiven= true;
            }
            // The two-character form is tried first so "||" is consumed whole; a single '|' is
            // rendered the same way.
            if (nextIs2('|', '|')) {
                sTex+= " \\lor ";
                logical_and_expTex();
            } else if (nextIs('|')) {
                sTex+= " \\lor ";
                logical_and_expTex();
            } else break;
        }
    }
//------------------------------------------------------------------------------------
    // parse "and" expression p&&q
    void logical_and_expTex() {
        relational_expTex();
        while (true) {
            if (pfn>990) {
                if (!messageGiven) funcxy.showMessage("Expression too complex");
                messageGiven= true;
            }
            // As at the or level, "&&" is tested before '&', and both give \land.
            if (nextIs2('&', '&')) {
                sTex+= " \\land ";
                relational_expTex();
            } else if (nextIs('&')) {
                sTex+= " \\land ";
                relational_expTex();
            } else break;
        }
    }
//------------------------------------------------------------------------------------
    // parse "logical relational" expression p<q, p==q, p!=q, p<=q, p>=q
    void relational_expTex() {
        additive_expTex();
        // Only one comparison is read, with no loop, so in a<b<c the second '<' is left unread by
        // this level. Two-character operators are tested first so "<=" is not split, and both "=="
        // and "=" print as an equals sign.
        if (nextIs2('=', '=')) {
            sTex+=" = ";
            additive_expTex();
        } else if (nextIs('=')) {
            sTex+=" = ";
            additive_expTex();
        } else if (nextIs2('!', '=')) {
            sTex+="\\neq";
            additive_expTex();
        } else if (nextIs2('<','=')) {
            sTex+="\\leq";
            additive_expTex();
        } else if (nextIs2('>','=')) {
            sTex+="\\ge";
            additive_expTex();
        }
        else if (nextIs('<')) {
            sTex+="\\lt";
            additive_expTex();
        }
        else if (nextIs('>')) {
            sTex+="\\gt";
            additive_expTex();
        }
    }
//------------------------------------------------------------------------------------
    // peek if next is numerical
    boolean peekNumerical() {
        // Looks ahead without moving pos, skipping spaces and newlines the way readChar does.
        int j= this.pos;
        while (j < buf.length() && (buf.charAt(j) == ' ' || buf.charAt(j) == '\n')) j++;
        // Running out of text here counts as an error and clears OK.
        if (j >= buf.length()) {OK= false; return false;}
        char c= buf.charAt(j);
        // A sign counts as numeric, so "2*-3" also gets a \times.
        boolean numeric= ((c >= '0') && (c <= '9')) || (c == '.') || (c == '+') || (c == '-');
        if (j >= 2) {
            c= buf.charAt(j);
            char c2= buf.charAt(j-2);
        }
        return numeric;
    }
//------------------------------------------------------------------------------------
    // parse additive and subtractive expression p+q, p-q
    void additive_expTex() {
        mult_expTex();
        while(true) {
            // Unlike the logical levels, this check clears OK and returns, dropping the rest of
            // the sum.
            if (pfn>990) {
                OK=false;
                return;
            }
            if (nextIs('+')) {
                sTex+= " + ";
                mult_expTex();
            } else if (nextIs('-')) {
                sTex+=" - ";
                mult_expTex();
            } else break;
        }
    }
//------------------------------------------------------------------------------------
    // parse multiplicative expressions *,/
    void mult_expTex() {
        // p1 is taken before the opening brace so a division can later insert a second brace in
        // front of it.
        int p1= sTex.length();  // true start position
        sTex+= "{";     // opening
        unary_expTex(false);     // unary expression
        while(true) {
            if (nextIs('*')) {                      // product * expression
                // A visible \times is printed only before a numeric-looking operand; otherwise the
                // factors are set side by side, so 2*x renders as 2x while x*2 renders as x \times
                // 2.
                if (peekNumerical()) {              // is next anumber?
                    sTex+= " \\times ";
                }
                unary_expTex(false);                 // a new part
            } else if (nextIs('/')) {               // division / expression
                // TeX's \over splits its whole enclosing group, so after the denominator a '{' is
                // inserted at p1 and a '}' appended to confine the fraction. Example: a/b/c grows
                // to {{{a \over b} \over c}}, so divisions group from left to right.
                sTex+= " \\over ";
                // The denominator is parsed compact, so a parenthesized denominator prints without
                // \left( and \right).
                unary_expTex(true);                  // a new part

                int p2= sTex.length();              // end of fraction
                sTex = sTex.substring(0,p1)+"{"+sTex.substring(p1, p2);     // open numerator
                sTex+= "}";                         // close denominator
            } else break;
        }
        sTex+= "}";                                 // closing
    }
//------------------------------------------------------------------------------------
    // parse unary operators - + !
    void unary_expTex(boolean compact) {
        // Signs and '!' recurse, so repeated prefixes such as "--x" each print, while a leading
        // '+' prints nothing.
        if (nextIs('-')) {
            sTex+= " - ";
            unary_expTex(false);                      // negative sign
        } else if (nextIs('+')){
            unary_expTex(false);                      // ignore plus sign
        }else if (nextIs('!')) {
            sTex+= " \\neg ";
            unary_expTex(false);                      // not sign
        } else {
            pfactorTex(compact);                             // get parenthesized or atomic factor
            // The exponent is one unary operand parsed compact inside ^{ }; because that operand
            // may carry its own '^', x^2^3 nests to the right.
            if (nextIs('^')) {                      // exponentiation
                sTex+= " ^ {";
                unary_expTex(true);                  // exponent
                sTex+= " } ";
            }
        }
    }
//------------------------------------------------------------------------------------
    // is position p1 followe by a slash?
    boolean slashAfterPos(int p1) {
        // p1 is the index of a closing parenthesis, as returned by findClose.
        int k= p1+1;                 // position after the closing ')'
        while (k<buf.length() && ((buf.charAt(k)==' ') || (buf.charAt(k)=='\n'))) {k++;}    // skip blanks
        // Reaching the end of the text without finding a '/' returns false.
        if (  (k>=buf.length())
           || (buf.charAt(k)!= '/'))
            return false;
        else
            return true;
    }
//------------------------------------------------------------------------------------
    // parse parenthesized factor ( expression ) or mathetical atom
    void pfactorTex(boolean compact) {
        String leftPar= "\\left(";
        String rightPar= "\\right)";
        if (nextIs('(')) { // parenthesized factor
            // When the group is a numerator, followed by '/', its parentheses are left out because
            // the fraction's braces already group it; compact operands drop them as well.
            boolean slashFound= slashAfterPos(findClose(buf, pos));
            if (!compact)
                if (!slashFound) sTex+= leftPar;        // no parentheses around a numerator
            expressionTex();
            int sz= sTex.length();
            // A red marker pair around \right) is appended in advance. If the closing ')' is then
            // found, the output is cut back to sz and a plain \right) is added, so the markers
            // remain only where the input lacks its ')'.
            if (!compact)
                if (!slashFound) sTex+= "\\color{red}{\\prec}"+ rightPar+ "\\color{red}{\\succ}";
            if (nextIs(')')) {
                sTex= sTex.substring(0,sz);
                if (!compact)
                    if (!slashFound) sTex+= rightPar;
            }
            return;
        }
        // At the end of the text nothing is written and OK is left as it is.
        if (!readChar()) return;
        char first= lastChar;                           // first character of the atom
        // Which letters count as variables depends on coordMode: x and y for CARTESIAN, u and v
        // for PARAMSURF, r and theta for CYLINDRICAL, phi and theta for SPHERICAL.
        if (funcxy.coordMode == funcxy.CARTESIAN && (lastChar == 'x' || lastChar == 'y') ||
            funcxy.coordMode == funcxy.PARAMSURF && (lastChar == 'u' || lastChar == 'v'))
            sTex += lastChar;
        else if (funcxy.coordMode == funcxy.CYLINDRICAL &&    (lastChar == 'r' ||
                 (lastChar == 't' && nextIs('h') && nextIs('e') && nextIs('t') && nextIs('a')))) { // frmula var
            // After "theta" is matched, lastChar holds 'a', so the saved first letter decides the
            // output.
            if (first == 't')
                sTex += " \\theta ";
            else
                sTex += " r ";
        } else if (funcxy.coordMode == funcxy.SPHERICAL && (lastChar == 'p' && nextIs('h') && nextIs('i') ||
                   lastChar == 't' && nextIs('h') && nextIs('e') && nextIs('t') && nextIs('a'))) { // frmula var
            if (first == 't')
                sTex += " \\theta ";
            else if (first == 'p')
                sTex += " \\phi ";
        } else {
            // Either case of p and i is accepted for pi. If the second letter is not i, the
            // character just read stays in lastChar and is handled by the switch.
            if (lastChar == 'p' || lastChar == 'P') { // 'pi'
                if (!readChar()) return;
                if (lastChar == 'i' || lastChar == 'I') {
                    sTex+= " \\pi ";
                    return;
                }
            }
            // Function names are recognised letter by letter with nextIs; a partial match leaves
            // the matched letters consumed.
            switch(lastChar) {
                case 'a':                                               // abs(), acos(), asin(), atan()
                    // 'a' starts abs, asin, acos or atan, and the second letter picks the branch.
                    if (!readChar()) OK= false;
                    char c= lastChar;
                    if (c == 'b' && nextIs('s') && nextIs('(')) {
                        sTex+=" \\left|";
                        expressionTex();
                        sTex+=" \\right|";
                        if (!nextIs(')')) OK= false;
                        break;
                    }
                    if (c != 'c' && c != 's' && c != 't') break;
                    if (c == 's' && nextIs('i') && nextIs('n') && nextIs('(')) { // arcsin(
                        // pos is just after '(', so a ')' at pos+1 means a one-character argument,
                        // as in asin(x). That argument is printed without \left( \right), though
                        // expressionTex still wraps it in braces.
                        if ((pos+1<buf.length())&& (buf.charAt(pos+1)==')')) {
                            sTex+=" \\arcsin";                  // arcsin()
                            expressionTex();
                        } else {
                            sTex+=" \\arcsin\\left(";
                            expressionTex();
                            sTex+="\\right)";
                        }
                        if (!nextIs(')')) OK= false;
                        break;
                    }
                    if (c != 't' && nextIs('o') && nextIs('s') && nextIs('(')) { // arccos()
                        if ((pos+1<buf.length())&& (buf.charAt(pos+1)==')')) {
                            sTex+=" \\arccos";                  // arccos()
                            expressionTex();
                        } else {
                            sTex+=" \\arccos\\left(";
                            expressionTex();
                            sTex+="\\right)";
                        }
                        if (!nextIs(')')) OK= false;
                        break;
                    }
                    if (nextIs('a') && nextIs('n') && nextIs('(')) {    // atan(
                        if ((pos+1<buf.length())&& (buf.charAt(pos+1)==')')) {
                            sTex+=" \\arctan";                  // atan()
                            expressionTex();                    // arctan(x)
                        } else {
                            sTex+=" \\arctan\\left(";
                            expressionTex();
                            sTex+="\\right)";
                        }
                        if (!nextIs(')')) OK= false;
                    }
                    break;
                case 'c':
                    // 'c' covers only cos and ceil; anything else clears OK and returns without
                    // writing.
                    if (!readChar()) OK= false;
                    char ce= lastChar;
                    if (ce == 'o' && nextIs('s') && nextIs('(')) { // cos(x)
                        if ((pos+1<buf.length())&& (buf.charAt(pos+1) ==')')) {
                            sTex+= " \\cos";
                            expressionTex();                    // cos(x)
                        } else {
                            sTex+= " \\cos\\left(";
                            expressionTex();
                            sTex+= "\\right)";
                        }
                        if (!nextIs(')')) OK=false;
                        break;
                    } else if (ce == 'e' && nextIs('i') && nextIs('l') && nextIs('(')) { // ceil(x) rounding up
                        // ceil and floor are drawn as ceiling and floor brackets around the braced
                        // argument.
                        sTex+= " \\lceil ";
                        expressionTex();
                        sTex+= " \\rceil ";
                        if (!nextIs(')')) OK=false;
                        break;
                    }
                    OK= false;
                    return;
                case 's':                                               // sin(), sqrt()
                    if (!readChar()) OK= false;
                    char cs= lastChar;
                    if (cs == 'i' && nextIs('n') && nextIs('(')) { // sin(x)
                        if ((pos+1<buf.length())&& (buf.charAt(pos+1)==')')) {
                            // For a one-character argument the local parenthesis strings are
                            // emptied, so sin(x) prints as \sin followed by the braced x.
                            leftPar="";
                            rightPar="";
                        }
                        sTex+= " \\sin"+ leftPar;
                        expressionTex();
                        // A missing ')' clears OK and leaves the right parenthesis unprinted.
                        if (nextIs(')'))
                            sTex+= rightPar;
                        else
                            OK= false;
                        break;
                    } else if (cs == 'q' && nextIs('r') && nextIs('t') && nextIs('(')) { // sqrt(x)
                        // No parentheses are added; the braces from expressionTex give \sqrt its
                        // argument.
                        sTex+= " \\sqrt ";
                        expressionTex();
                        if (!nextIs(')')) OK=false;
                        break;
                    }
                    OK= false;
                    break;
                case 'm':
                case 'f':
                    // 'f' and 'm' share this code. floor is tried only for 'f', while max and min
                    // are tried for either letter.
                    if (lastChar == 'f' && nextIs('l') && nextIs('o') && nextIs('o') && nextIs('r') && nextIs('(')) { // floor(x) rounding down
                        sTex+= " \\lfloor ";
                        expressionTex();
                        sTex+= " \\rfloor ";
                        if (!nextIs(')')) OK=false;
                        break;
                    } else if (nextIs('a') && nextIs('x') && nextIs('(')) { // max()
                        sTex+= " \\max\\left(";
                        expressionTex();
                        // Exactly two arguments are read. A missing comma clears OK, and a third
                        // argument leaves a ',' where ')' is expected, which also clears OK.
                        if (nextIs(',')) {                                  // maximum list
                            sTex+= ", ";
                            expressionTex();
                            sTex+=" \\right)";
                        } else {
                            OK= false;
                            break;
                        }
                        if (!nextIs(')')) OK=false;
                        break;
                    } else if (nextIs('i') && nextIs('n') && nextIs('(')) {     // min()
                        sTex+= " \\min\\left(";
                        expressionTex();
                        if (nextIs(',')) {                                      // minimum list
                            sTex+= ", ";
                            expressionTex();
                            sTex+="\\right)";
                        } else {
                            OK= false;
                            break;
                        }
                        if (!nextIs(')')) OK=false;
                        break;
                    } else OK= false;
                    break;
                case 'e':
                case 't':
                case 'l':
                    char arg= lastChar;                                     // first letter of the function name
                    // Only the fourth non-blank character is checked, and it must be '('. The two
                    // letters after the first are not compared, so the first letter alone selects
                    // tan, exp or log.
                    if (readChar() && readChar() && readChar() && lastChar == '(') {  // rest of the name and '('
                        String s= arg=='t'? " \\tan ": arg == 'e'? " \\exp": " \\log";
                        if ((pos+1<buf.length())&& (buf.charAt(pos+1)==')')) {
                            leftPar="";
                            rightPar="";
                        }
                        // exp is written as e raised to the braced argument instead of as a
                        // function name.
                        if (arg == 'e') {
                            s = "\\mathrm{e}^";
                            leftPar = "{";
                            rightPar = "}";
                        }
                        sTex += s + leftPar;
                        expressionTex();                                    // simple factor
                        // If ')' is missing, the right delimiter is left off, but OK is not
                        // cleared.
                        if (nextIs(')'))
                            sTex+= rightPar;                                // add meerly rightPar
                    } else OK= false;
                    break;
                default:
                    // readChar moved pos past the character, so stepping back one lets number read
                    // it again from its start.
                    pos--;                                          // backtrack
                    if (number()) return;                              // number with optional sign
                    OK= false;
            }
        }
    }
//------------------------------------------------------------------------------------
    // parse number with optional sign and decimal dot
    boolean number() {
        while (readChar()) {
            // A minus is printed and the following character is read. Whitespace other than space
            // and newline, which readChar already skips, is passed over by continue.
            if (lastChar == '-') {
                sTex+=" -";
                if (!readChar()) return false;
            } else if (Character.isWhitespace(lastChar)) continue;                    // whitespace
            
            // leadingDot is -1 until a dot is seen and then counts the digits after it; a second
            // dot is treated as a non-digit and ends the number.
            int leadingDot= -1;
            if (lastChar == '.') {                                          // leading dot
                sTex+= ".";
                if (!readChar()) return false;
                leadingDot= 0;
            }
            // After the sign and any dot, a digit is required, so "-" alone or "-x" clears OK.
            if (!Character.isDigit(lastChar)) {OK= false; return false;}    // error
            
            do {
                // A dot after digits is printed once; in a do-while, continue jumps to the
                // readChar in the loop test.
                if (lastChar == '.' && leadingDot<0) {                       // trailing dot
                    sTex+= ".";
                    leadingDot= 0;
                    continue;
                }
                // The non-digit is handed back by moving pos back one, so the caller reads it
                // next. Example: "3.14)" prints 3.14 and leaves pos on ')'.
                if (!Character.isDigit(lastChar)) { pos-=1; break;            // backtrack
                } else {
                    sTex+= lastChar;
                    if (leadingDot >= 0)
                        leadingDot+= 1;
                }
            } while (readChar());
            for(; leadingDot>0; leadingDot--) {}
            return true;
        }
        // Reached only if the text ends before any character other than whitespace.
        return false;
    }
//------------------------------------------------------------------------------------
    // read the next non-blank character
    boolean readChar() {
        while (true) {
            // Spaces and newlines are consumed. At the end of the text false is returned and
            // lastChar keeps its old value.
            if (pos >= buf.length())
                return false;
            char c= buf.charAt(pos++);
            if (  (c != ' ')
                &&(c != '\n')) {
                lastChar= c;
                return true;
            }
        }
    }
//------------------------------------------------------------------------------------
    // skip blanks, test whether or not expected character c follows, read and skip it
    boolean nextIs(char cc) {
        char c= lastChar;
        if (readChar()) {
            // On a mismatch, pos moves back one and lands on the unmatched character, since any
            // skipped blanks come before it. lastChar is then restored, so a failed test leaves
            // everything as the caller saw it, apart from the consumed blanks.
            if (cc == lastChar) {
                return true;
            } else
                pos -= 1;      // backtrack
        }
        lastChar= c;
        return false;
    }
//------------------------------------------------------------------------------------
    // skip blanks, test whether or not expected character character c followed by d, read and skip it
    boolean nextIs2(char c1, char c2) {
        // Both pos and lastChar are saved because nextIs(c1) may succeed and consume c1 before
        // nextIs(c2) fails. Restoring them undoes the half match, so a lone '<' is not lost while
        // "<=" is being tested.
        int pos2= pos;
        char c= lastChar;
        if (nextIs(c1) && nextIs(c2))
            return true;
        pos = pos2;
        lastChar = c;
        return false;
    }
    // whether conditionals are shown inline instead of as cases
    boolean complex(){return false;
    }
}
//------------------------------------------------------------------------------------

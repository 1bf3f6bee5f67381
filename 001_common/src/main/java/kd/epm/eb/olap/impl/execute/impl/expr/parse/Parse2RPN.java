/*
 * Parses a rule formula in two steps that must run in order. parse turns the text into reverse
 * Polish tokens with a shunting-yard pass, and getExpr builds a tree of operand and binary nodes
 * from them. Tokens are identifiers containing a backtick, numbers, the operators = + - * / and
 * parentheses; anything else aborts with KDBizException. The tree renders itself as panel pieces
 * and adds only the parentheses that precedence needs.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 公式解析：把 "formult`0 = formult`1 + formult`2 * 2" 这样的公式（成员、函数写作其标识）切成记号，
 * 按运算符优先级排成逆波兰序，再建成表达式树
 */
public class Parse2RPN {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\\w+`\\w+|\\d+(?:\\.\\d+)?|[-+*/=()])");

    private final String formula;

    /**
     * Filled by parse and read by getExpr; calling parse twice appends to it.
     */
    private final List<String> rpn = new ArrayList<>(16);

    public Parse2RPN(String formula) {
        this.formula = formula;
    }

    public void parse() {
        Deque<String> ops = new ArrayDeque<>();
        Matcher m = TOKEN.matcher(formula);
        int end = 0;
        while (m.lookingAt()) {
            String t = m.group(1);
            end = m.end();
            if ("(".equals(t)) {
                ops.push(t);
            } else if (")".equals(t)) {
                while (!ops.isEmpty() && !"(".equals(ops.peek())) {
                    rpn.add(ops.pop());
                }
                // A ) with no open ( left on the stack is an error.
                if (ops.isEmpty()) {
                    throw error();
                }
                ops.pop();
            } else if (precedence(t) > 0) {
                // "=" binds from the right, the others from the left
                while (!ops.isEmpty() && precedence(ops.peek()) >= precedence(t) && !"=".equals(t)) {
                    rpn.add(ops.pop());
                }
                // Example: a`1 + b`2 * 2 becomes a`1 b`2 2 * +, because * outranks the + already
                // on the stack. For x`0 = y`1 + z`2 the = pops nothing and ends up last, giving
                // x`0 y`1 z`2 + =.
                ops.push(t);
            } else {
                rpn.add(t);
            }
            m.region(end, formula.length());
        }
        // Text left after the last token, such as an unknown symbol, is rejected; an all-blank
        // formula passes here and fails later in getExpr.
        if (!formula.substring(end).trim().isEmpty()) {
            throw error();
        }
        while (!ops.isEmpty()) {
            String op = ops.pop();
            if ("(".equals(op)) {
                throw error();
            }
            rpn.add(op);
        }
    }

    public IExpress getExpr() {
        Deque<IExpress> stack = new ArrayDeque<>();
        for (String t : rpn) {
            if (precedence(t) > 0) {
                // Operators are binary only, so a leading or doubled operator, as in - x`1, finds
                // fewer than two operands and throws.
                if (stack.size() < 2) {
                    throw error();
                }
                // The right operand is on top, so it is popped first and the left one second.
                IExpress right = stack.pop();
                stack.push(new Binary(t, stack.pop(), right));
            } else {
                stack.push(new Operand(t));
            }
        }
        // An empty list or leftover operands, such as two operands with no operator between them,
        // leave a stack size other than one.
        if (stack.size() != 1) {
            throw error();
        }
        return stack.pop();
    }

    private KDBizException error() {
        return new KDBizException("公式无法解析：" + formula);
    }

    /**
     * = binds weakest, then + and -, then * and /; 0 marks operands and parentheses.
     */
    private static int precedence(String t) {
        switch (t) {
            case "=":
                return 1;
            case "+":
            case "-":
                return 2;
            case "*":
            case "/":
                return 3;
            default:
                return 0;
        }
    }

    /**
     * 数字，或成员、函数的标识
     */
    private static class Operand implements IExpress {

        private final String token;

        Operand(String token) {
            this.token = token;
        }

        @Override
        public List<ExprPanel> toPanel(PanelEnvironment env) {
            List<ExprPanel> panels = new ArrayList<>(1);
            // A function entry wins over a member entry with the same token, and a token in
            // neither map, such as a number, becomes a text piece.
            RuleFunction function = env.getFunctionMap() == null ? null : env.getFunctionMap().get(token);
            Map<String, ReportShowBizRuleMemberBo> members = env.getRuleMemberMap();
            ReportShowBizRuleMemberBo member = members == null ? null : members.get(token);
            if (function != null) {
                panels.add(new ExprPanel(ExprPanelType.Member, token, function.getFunctionName(), null, false));
            } else if (member != null) {
                Object value = member.getValue();
                // Members show their display name and, when there is one, their value as text.
                // Whether they can be clicked follows isCanTraceBack, while function pieces can
                // never be clicked.
                panels.add(new ExprPanel(ExprPanelType.Member, token, member.getShowName(),
                        value == null ? null : String.valueOf(value), member.isCanTraceBack()));
            } else {
                panels.add(env.text(token));
            }
            return panels;
        }
    }

    private static class Binary implements IExpress {

        private final String op;

        private final IExpress left;

        private final IExpress right;

        Binary(String op, IExpress left, IExpress right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public List<ExprPanel> toPanel(PanelEnvironment env) {
            List<ExprPanel> panels = new ArrayList<>(16);
            add(panels, left, false, env);
            panels.add(env.text(op));
            add(panels, right, true, env);
            return panels;
        }

        /**
         * 子式优先级更低时加括号；右边同级的减、除也加，如 a - (b - c)
         */
        private void add(List<ExprPanel> panels, IExpress child, boolean isRight, PanelEnvironment env) {
            boolean paren = false;
            if (child instanceof Binary) {
                int p = precedence(((Binary) child).op);
                // In a - (b - c) the right child has the same precedence under - and keeps its
                // parentheses, while (a - b) - c prints as a - b - c. A child of lower precedence,
                // such as a`1 + a`2 under *, is always wrapped.
                paren = p < precedence(op) || (isRight && p == precedence(op) && ("-".equals(op) || "/".equals(op)));
            }
            if (paren) {
                panels.add(env.text("("));
            }
            panels.addAll(child.toPanel(env));
            if (paren) {
                panels.add(env.text(")"));
            }
        }
    }
}

// Stand-in for the host platform's FelLambdaExpressionItem: "Dim@Member[,Dim@Member]" = an expression of
// "Dim@Member" values, numbers, + - * / and brackets; "null" clears the cells.
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem {

    String expressLeft;
    String expression;

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}

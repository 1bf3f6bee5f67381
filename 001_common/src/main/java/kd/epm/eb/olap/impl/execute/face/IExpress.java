package kd.epm.eb.olap.impl.execute.face;

import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 公式表达式（语法树的一个节点）
 */
public interface IExpress {

    /**
     * 按显示顺序拆成面板片段
     */
    List<ExprPanel> toPanel(PanelEnvironment env);
}

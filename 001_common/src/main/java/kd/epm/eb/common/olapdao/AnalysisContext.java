/*
 * Mutable holder for a canvas id and a box id. The no-argument constructor leaves both null until
 * the setters fill them in.
 */
package kd.epm.eb.common.olapdao;

/**
 * 分析画布上下文：从分析画布的某个分析框查看规则时的画布与分析框
 */
public class AnalysisContext {

    private Long canvasId;

    private Long boxId;

    public AnalysisContext() {
    }

    public AnalysisContext(Long canvasId, Long boxId) {
        this.canvasId = canvasId;
        this.boxId = boxId;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getBoxId() {
        return boxId;
    }

    public void setBoxId(Long boxId) {
        this.boxId = boxId;
    }
}

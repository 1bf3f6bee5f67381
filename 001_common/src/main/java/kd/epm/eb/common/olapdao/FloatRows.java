/*
 * Serializable holders for one group of tiled rows in a layout. A FloatRows has a group number, a
 * position (seq), the tiled dimensions and its FloatRow entries. Each FloatRow holds one member
 * coordinate list (colItems), with display names, level and seq. FloatRows equality uses only
 * number and seq, and FloatRow equality uses only colItems. So in hash sets or maps, rows that
 * share coordinates count as one even when their names, level or seq differ.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * @Description 平铺列 同一维度成员的一格集合
 */
public class FloatRows implements Serializable {

    /**
     * 平铺列的分组标题
     */
    private String number;

    /**
     * 确定在平铺列中的seq顺序
     */
    private int seq;
    /**
     * 本次平铺行的所有平铺维度以及指定的成员 全维度成员
     */
    private List<String> floatDims;

    /**
     * Neither constructor sets this list, so it stays null until setFloatRows is called.
     */
    private List<FloatRow> floatRows;

    public FloatRows() {
    }

    public FloatRows(String number, int seq,List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    public void setFloatRows(List<FloatRow> floatRows) {
        this.floatRows = floatRows;
    }

    /**
     * floatDims and floatRows are ignored, so two groups with the same number and seq are equal
     * whatever they contain.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FloatRows floatRows = (FloatRows) o;
        return seq == floatRows.seq &&
                Objects.equals(number, floatRows.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, seq);
    }


    @Override
    public String toString() {
        return "FloatRows{" +
                "number='" + number + '\'' +
                ", seq=" + seq +
                ", floatDims=" + floatDims +
                ", floatRows=" + floatRows +
                '}';
    }

    /**
     * @Description 指定成员坐标一维数组结构
     */
    public static class FloatRow implements Serializable {
        /**
         * level and seq are not compared in equals or hashCode.
         */
        private int level;
        private int seq;
        private List<String> colItems;
        /**
         * Display names are kept beside colItems but have no part in equality.
         */
        private List<String> colItemNames;



        public List<String> getColItems() {
            return colItems;
        }

        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
        }

        public List<String> getColItemNames() {
            return colItemNames;
        }

        public void setColItemNames(List<String> colItemNames) {
            this.colItemNames = colItemNames;
        }

        /**
         * List.equals compares element by element in order, so ["a","b"] and ["b","a"] are
         * different rows.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FloatRow floatRow = (FloatRow) o;
            return Objects.equals(colItems, floatRow.colItems);
        }

        @Override
        public int hashCode() {
            return Objects.hash(colItems);
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        @Override
        public String toString() {
            return "FloatRow{" +
                    "level=" + level +
                    ", seq=" + seq +
                    ", colItems=" + colItems +
                    ", colItemNames=" + colItemNames +
                    '}';
        }
    }
}

package com.quatetec.resultJ;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResultDataTest {

    /** Rows {series, group, value}; column "pt" holds the value as a Scorable. */
    private static Result result(Object[][] rows) {
        Result r = new Result("test");
        for (int i = 0; i < rows.length; i++) {
            ResultItem item = new ResultItem("r" + i, null);
            item.put("ser", rows[i][0]);
            item.put("grp", rows[i][1]);
            item.put("len", rows[i][2]);
            item.put("pt", new ArrayPoint(new double[]{(Double) rows[i][2]}));
            r.add(item);
        }
        return r;
    }

    private static final Object[][] ROWS = {{"A", "g1", 1.0}, {"B", "g2", 2.0}, {"A", "g2", 3.0}, {"B", "g1", 4.0}, {"B", "g2", 5.0}};

    @Test
    public void arrayPointsOfAGroupKeepTheirRows() {
        Result r = result(ROWS);
        ResultData rd = ResultModel.get(r).getResultData(new CategoryHeading("len"), null, null,
                new CategoryHeading("ser"), new CategoryHeading("grp"), "");
        ArrayPoint[] points = rd.getArrayPoint("g2");
        assertEquals(3, points.length);
        for (ArrayPoint p : points) {
            EditListItem item = (EditListItem) p.getParent();
            assertEquals(Property.toDouble(item.getValue("len")), p.getValues()[0], 0);
            assertEquals("g2", item.getValue("grp"));
        }
        assertNotSame(points[0].getValues(), points[1].getValues());
    }

    @Test
    public void arrayCellsShowTheirValues() {
        Result r = new Result("t");
        ResultItem item = new ResultItem("r", null);
        item.put("PROFILE", new float[]{1, 2.5f});
        r.add(item);
        assertEquals("[1.0, 2.5]", r.getModel().getValueAt(0, 0));
    }

    @Test
    public void scorablesOfASeriesCarryTheirSeries() {
        Result r = result(ROWS);
        ResultData rd = ResultModel.get(r).getResultData(new CategoryHeading("pt"), null, null,
                new CategoryHeading("ser"), null, "");
        Scorable[] b = rd.getScorable(0, "B");
        assertEquals(3, b.length);
        for (Scorable s : b) {
            assertEquals("B", s.getSeries());
            assertEquals("B", ((EditListItem) s.getParent()).getValue("ser"));
        }
    }
}

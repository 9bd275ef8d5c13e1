/*
 * A polygon that can carry an error polygon, drawn as a translucent band behind the outline.
 * Copying gives the copy its own duplicate of the error polygon. When an error polygon is set,
 * draw scales both shapes by one proportion, centers them in the target box and returns the bounds
 * that were drawn. Without one, drawing is left to the superclass.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public class CellPolygon extends DoublePolygon {

	private DoublePolygon error;
	
	public CellPolygon() {}
	
	public CellPolygon(DoublePolygon source) {
		super(source);
		if (source instanceof CellPolygon) {
			CellPolygon polygon = (CellPolygon) source;
			if (polygon.error != null) {
				// The copy gets its own duplicate of the error polygon rather than sharing this
				// one.
				error = polygon.error.duplicate();
			}
		}
	}
	
	public void setErrorPolygon(DoublePolygon error) {
		this.error = error;
	}
	
	public DoublePolygon getErrorPolygon() {
		return error;
	}
	
	@Override
	public CellPolygon duplicate() {
		return new CellPolygon(this);
	}
	
	@Override
	public Shape draw(Graphics2D g, int x, int y, int w, int h, Scale2D scale, boolean scaleBar) {
		if (error != null) {
			// The proportion is taken from the error polygon's bounds when it has points, so both
			// shapes share one scale.
			Proportion proportion = scale.getProportion(error.npoints > 0 ? error.getBounds() : getBounds(), w, h, scaleBar);
			Rectangle2D.Float b = null;
			Color color = g.getColor();
			Stroke stroke = g.getStroke();
			if (error.npoints > 0) {
				Color c = error.getFillColor();
				DoublePolygon e = error.duplicate();
				e.scale(proportion);
				e.translate(x + w / 2, y + h / 2);
				e.setColor(null);
				// With no fill color of its own, the band uses the current graphics color at alpha
				// 50 out of 255.
				e.setFillColor(c == null ? new Color(color.getRed(), color.getGreen(), color.getBlue(), 50) : c);
				e.draw(g);
				b = e.getFloatBounds();
			}
			DoublePolygon p = duplicate();
			p.scale(proportion);
			p.translate(x + w / 2, y + h / 2);
			// The outline is drawn after the band, so it sits on top, using the graphics color and
			// stroke read before drawing.
			p.setColor(color);
			p.setStroke(stroke);
			p.draw(g);
			// Returns the error band's bounds when it was drawn, otherwise the outline's bounds.
			return b == null ? p.getFloatBounds() : b;
		}
		return super.draw(g, x, y, w, h, scale, scaleBar);
	}
}

/*
 * A straight line segment with its own stroke colour, width, cap, join and optional dash, drawn
 * onto an Android canvas and stored as a compact little-endian record. Both ends are kept as
 * offsets from the parent's anchor, and every change to an end goes through setPosition or
 * setPosition2 so the envelope stays the box of the two ends. getControlPoint turns the ends into
 * screen coordinates, plainly shifted by the anchor or through the parent's transformation;
 * setControlPoint runs the reverse path, and hitTest measures against the former. toBinary and
 * fromBinary write and read the same field order.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGLine;

import java.io.ByteArrayOutputStream;

public class CosmeticItemLine extends CosmeticItem {
    private float x2;
    private float y2;
    private int color;
    private float strokeWidth;
    private Paint.Cap strokeCap;
    private Paint.Join strokeJoin;
    private float[] dash;
    private DashPathEffect dashPathEffect;
    /**
     * Reused on every getControlPoint call and handed out directly, so a caller that keeps the
     * values past the next call must copy them.
     */
    private double[] controlPoints = new double[4];

    public CosmeticItemLine() {
        super(0, 0);
        // Same type code as the full constructor, so both ways of building a line report the same
        // kind.
        this.type = 1;
    }

    public CosmeticItemLine(float x1, float y1, float x2, float y2,
                            int color, float strokeWidth,
                            Paint.Cap strokeCap, Paint.Join strokeJoin,
                            float[] dash) {
        super(x1, y1);
        this.x2 = x2;
        this.y2 = y2;

        this.type = 1;

        this.color = color;
        this.strokeWidth = strokeWidth;
        this.strokeCap = strokeCap;
        this.strokeJoin = strokeJoin;
        this.dash = dash;
        // The effect is built once here and rebuilt only by setDash or fromBinary, so editing the
        // returned dash array in place does not change the drawn pattern.
        if (dash != null)
            dashPathEffect = new DashPathEffect(dash, 1.0f);

        envelope.putCoords(x1, y1, x2, y2);
    }

    public CosmeticItemLine(SVGLine svgLine) {
        this(svgLine.x1, svgLine.y1, svgLine.x2, svgLine.y2,
                svgLine.color, svgLine.strokeWidth,
                svgLine.strokeCap, svgLine.strokeJoin, svgLine.dash);
    }

    @Override
    public void draw(IDisplay display) {
        // The paint belongs to the item base and may be shared, so every property this line needs
        // is set before drawing.
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(strokeCap);
        paint.setStrokeJoin(strokeJoin);
        // Without a dash the path effect is left untouched; the reset at the end of this method
        // clears it after each line.
        if (dashPathEffect != null) {
            paint.setPathEffect(dashPathEffect);
        }
        paint.setColor(color);

        display.getCanvas().drawLine(x, y, x2, y2, paint);

        // Reset some draw properties
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setPathEffect(null);
    }

    @Override
    public int fromBinary(byte[] data, int offset) {
        // Record layout: ten four-byte values (envelope min and max, both ends, colour, width),
        // then one byte each for cap, join and dash count, then four bytes per dash value.
        int pos = offset;
        envelope.setXMin(Converter.bytesToFloatLittleEndian(data, pos));
        pos += 4;
        envelope.setYMin(Converter.bytesToFloatLittleEndian(data, pos));
        pos += 4;
        envelope.setXMax(Converter.bytesToFloatLittleEndian(data, pos));
        pos += 4;
        envelope.setYMax(Converter.bytesToFloatLittleEndian(data, pos));
        pos += 4;
        x = Converter.bytesToFloatLittleEndian(data, pos);
        pos += 4;
        y = Converter.bytesToFloatLittleEndian(data, pos);
        pos += 4;
        x2 = Converter.bytesToFloatLittleEndian(data, pos);
        pos += 4;
        y2 = Converter.bytesToFloatLittleEndian(data, pos);
        pos += 4;
        color = Converter.bytesToIntLittleEndian(data, pos);
        pos += 4;
        strokeWidth = Converter.bytesToFloatLittleEndian(data, pos);
        pos += 4;
        // A cap or join code outside 0 to 2 leaves the current value unchanged.
        switch (data[pos++]) {
            case 0:
                strokeCap = Paint.Cap.BUTT;
                break;
            case 1:
                strokeCap = Paint.Cap.ROUND;
                break;
            case 2:
                strokeCap = Paint.Cap.SQUARE;
                break;
        }
        switch (data[pos++]) {
            case 0:
                strokeJoin = Paint.Join.BEVEL;
                break;
            case 1:
                strokeJoin = Paint.Join.MITER;
                break;
            case 2:
                strokeJoin = Paint.Join.ROUND;
                break;
        }
        int dashLen = data[pos++];
        // A count of zero reads no dash values and keeps whatever dash the item already had.
        if (dashLen > 0) {
            dash = new float[dashLen];
            for (int i = 0; i < dashLen; i++) {
                dash[i] = Converter.bytesToFloatLittleEndian(data, pos);
                pos += 4;
            }
            dashPathEffect = new DashPathEffect(dash, 1.0f);
        }
        // Bytes consumed: 40 for the four-byte values, 3 for the single bytes, 4 per dash value; a
        // two-value dash gives 43 + 8 = 51.
        return 11 + 32 + dashLen * 4;
    }

    public int getColor() {
        return color;
    }

    @Override
    public double[] getControlPoint(IDisplayTransformation displayTransformation) {
        // Puts the anchor's screen position into the shared point, which the branches below read.
        displayTransformation.fromMapPoint(parent.getAnchorPoint(), point);

        if (!parent.isTransformed()) {
            controlPoints[0] = this.x + point.getX();
            controlPoints[1] = this.y + point.getY();
            controlPoints[2] = this.x2 + point.getX();
            controlPoints[3] = this.y2 + point.getY();
        } else {
            // The anchor is copied out first because toScreenPoint overwrites the same point
            // object.
            double dx = point.getX();
            double dy = point.getY();
            parent.toScreenPoint(x + dx, y + dy, point);
            controlPoints[0] = point.getX();
            controlPoints[1] = point.getY();

            parent.toScreenPoint(x2 + dx, y2 + dy, point);
            controlPoints[2] = point.getX();
            controlPoints[3] = point.getY();
        }
        return controlPoints;
    }

    public float[] getDash() {
        return dash;
    }

    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    public Paint.Join getStrokeJoin() {
        return strokeJoin;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public double hitTest(IDisplayTransformation displayTransformation, float x, float y) {
        // Measured on the screen between the ends as getControlPoint places them, so a turned parent
        // is taken into account.
        double[] controlPoints = getControlPoint(displayTransformation).clone();
        // The point was overwritten by getControlPoint, so the touch position is loaded only after
        // that call.
        point.setX(x);
        point.setY(y);
        LineString ls = new LineString(controlPoints);
        return Arithmetic.GetNearest(point, ls);
    }

    @Override
    public void move(float dx, float dy) {
        // setPosition briefly builds the envelope from the moved first end and the old second end;
        // setPosition2 then rebuilds it from both moved ends.
        x += dx;
        y += dy;
        setPosition(x, y);
        x2 += dx;
        y2 += dy;
        setPosition2(x2, y2);
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setControlPoint(IDisplayTransformation displayTransformation,
                                int ctrlPointIndex, float x, float y) {
        // Any index other than 0 moves the second end.
        displayTransformation.fromMapPoint(parent.getAnchorPoint(), point);

        if (!parent.isTransformed()) {
            if (ctrlPointIndex == 0)
                setPosition((float) (x - point.getX()), (float) (y - point.getY()));
            else
                setPosition2((float) (x - point.getX()), (float) (y - point.getY()));
        } else {
            // The anchor is saved before fromScreenPoint reuses point for the parent's
            // untransformed position; subtracting it gives the offset to store.
            double dx = point.getX();
            double dy = point.getY();
            parent.fromScreenPoint(x, y, point);
            if (ctrlPointIndex == 0)
                setPosition((float) (point.getX() - dx), (float) (point.getY() - dy));
            else
                setPosition2((float) (point.getX() - dx), (float) (point.getY() - dy));
        }
    }

    public void setDash(float[] dash) {
        this.dash = dash;
        // Passing null removes the dash and its effect, so later draws are solid.
        if (dash != null) {
            dashPathEffect = new DashPathEffect(dash, 1.0f);
        } else {
            dashPathEffect = null;
        }
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        // Rebuilt with the current second end so the box covers both ends after the first one
        // moves.
        envelope.putCoords(x, y, x2, y2);
    }

    public void setPosition2(float x, float y) {
        this.x2 = x;
        this.y2 = y;
        // Uses the current first end from the fields, so calling setPosition then setPosition2
        // leaves the envelope matching both new ends.
        envelope.putCoords(this.x, this.y, x2, y2);
    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        this.strokeCap = strokeCap;
    }

    public void setStrokeJoin(Paint.Join strokeJoin) {
        this.strokeJoin = strokeJoin;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public byte[] toBinary() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The envelope is narrowed to float to match the four-byte fields fromBinary reads.
            baos.write(Converter.floatToBytes((float) envelope.getXMin()));
            baos.write(Converter.floatToBytes((float) envelope.getYMin()));
            baos.write(Converter.floatToBytes((float) envelope.getXMax()));
            baos.write(Converter.floatToBytes((float) envelope.getYMax()));
            baos.write(Converter.floatToBytes(x));
            baos.write(Converter.floatToBytes(y));
            baos.write(Converter.floatToBytes(x2));
            baos.write(Converter.floatToBytes(y2));
            baos.write(Converter.intToBytes(color));
            baos.write(Converter.floatToBytes(strokeWidth));
            int strokeCapCode = 0;
            // BUTT and any cap other than ROUND or SQUARE are written as 0, which fromBinary reads
            // back as BUTT.
            if (strokeCap == Paint.Cap.ROUND) {
                strokeCapCode = 1;
            } else if (strokeCap == Paint.Cap.SQUARE) {
                strokeCapCode = 2;
            }
            baos.write(strokeCapCode);
            int strokeJoinCode = 0;
            // BEVEL and any join other than MITER or ROUND are written as 0, read back as BEVEL.
            if (strokeJoin == Paint.Join.MITER) {
                strokeJoinCode = 1;
            } else if (strokeJoin == Paint.Join.ROUND) {
                strokeJoinCode = 2;
            }
            baos.write(strokeJoinCode);
            if (dash != null) {
                // The count takes a single byte, the same width fromBinary reads.
                baos.write(dash.length);
                for (int i = 0; i < dash.length; i++) {
                    baos.write(Converter.floatToBytes(dash[i]));
                }
            } else {
                baos.write(0);
            }
            return baos.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only when writing to the stream throws, in which case the caller gets null
        // rather than a partial record.
        return null;
    }
}

package cn.braverex.cosmetic;

/**
 * H (value is the new x) or V (value is the new y).
 */
public class AxisLineSegment extends PathSegment {
	public float value;

	public AxisLineSegment(char command, float value) {
		super(command, 0, 0);
		this.value = value;
	}
}

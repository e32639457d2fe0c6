package cn.braverex.ucmap;

/**
 * The listener a WMSLayer keeps for its WFS queries; no query calls it yet.
 */
public interface IGetFeatureListener {
}

/*
 * A ColorControl built from JSON or a ByteReader exactly as its parent does. It changes only the
 * type name, label key and control type it reports.
 */
package app.control;

import org.json.JSONObject;

import app.util.ByteReader;

public class ColorSourceControl extends ColorControl {
  public ColorSourceControl(JSONObject json) {
    super(json);
  }

  public ColorSourceControl(ByteReader reader) {
    super(reader);
  }

  @Override
  public String getTypeName() {
    return "colorsource";
  }

  @Override
  public String getLabelKey() {
    return "control_colorSource";
  }

  @Override
  public FixtureControlType getControlType() {
    return FixtureControlType.FixtureControlTypeColorSource;
  }
}

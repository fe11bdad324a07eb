package app.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fixture definition: what kind of device a unit is (light, switch, sensor, gateway), its
 * controls and where their values lie in the unit's state, its buttons, parameters, texts,
 * firmware data and icon. Units refer to it by id (the unit's "type" and "appearance").
 *
 * applyJson reads the definition the cloud serves for a fixture id:
 * "name", "model", "vendor", "mode", "addonType", "firmwarePrefix", "type" (FixtureType
 * ordinal), "category", "driverType", "levelFormat", "levelSteps", "buttonCount", "hasButtons",
 * "switchCapable", "smartSwitch", "rotaryCapable", "presenceCapable", "startupCapable",
 * "longPress", "switchStyle", "capabilities", "minVersion", "latestFirmware",
 * "latestThreshold", "latestVendorFirmware", "fallbackVersion", "enocean", "sensorModes",
 * "switchModes", "modeList", "defaultState", "offState", "fixedValue", "valueId" (states as
 * ValueRef text), "baseIds", "variantIds", "appearanceIds" (arrays of fixture ids), "strings"
 * (texts by key), "extra" (free data such as "$paring_defaults"), "controls", "items" ({"slot",
 * "label"}), "parameters" (see Gateway) and "batteryControl" (the id of the control that
 * reports the battery charge).
 *
 * Each control is an object whose "type" is its control type name in lower case ("dimmer",
 * "colortemperature", "vertical" ...; see createControl); other names give unknown controls.
 */
public class FixtureInfo implements Comparable<FixtureInfo> {
    /** Fixture ids from here on are app-side fixtures that have no device to address. */
    public static final int VIRTUAL_ID_START = 0x10000;

    public final Casa casa;
    public final int id;
    public FixtureStatus status;
    public long lastUpdated;

    public FixtureType type;
    public int category;
    public String name;
    public String model;
    public String vendor;
    public String mode;
    public String addonType;
    public String firmwarePrefix;
    public JSONObject extraInfo;
    public Bitmap icon;
    public boolean iconRequested;

    public int driverType;
    public int levelFormat;
    public int levelSteps;
    public int buttonCount;
    public boolean hasButtons;
    public boolean switchCapable;
    public boolean hasSmartSwitch;
    public boolean rotaryCapable;
    public boolean presenceCapable;
    public boolean startupCapable;
    public boolean longPress;
    public int switchStyle;
    public int capabilities;
    public boolean enOcean;
    public boolean sensorModes;
    public boolean switchModes;
    public boolean modeList;

    public int minVersion;
    public int latestFirmware;
    public int latestThreshold;
    public int latestVendorFirmware;
    public int fallbackVersion;

    public ValueRef defaultState;
    public ValueRef offState;
    public ValueRef fixedValue;
    public int valueId;
    public int stateSize;

    public final List<Integer> baseIds = new ArrayList<>();
    public final List<Integer> variantIds = new ArrayList<>();
    public final List<Integer> appearanceIds = new ArrayList<>();
    public JSONObject strings;

    public final List<Fixture> controls = new ArrayList<>();
    public final List<UnitItem> items = new ArrayList<>();
    public final List<Gateway> parameters = new ArrayList<>();

    /** The output type: the control type of the primary control, on/off without one. */
    public FixtureControlType outputType;
    public Fixture primaryControl;
    public Fixture secondaryControl;
    public Fixture tertiaryControl;
    public Fixture gradientControl;
    public Fixture rgbControl;
    public XyColorControl xyControl;
    public ValueRangeControl temperatureControl;
    public ColorControl colorSourceControl;
    public Fixture temperatureLimitControl;
    public Fixture temperatureStatusControl;
    public BallastControl faultControl;
    public ColorControl batteryControl;
    public int batteryId = -1;

    public FixtureInfo(Casa casa, int id) {
        this.casa = casa;
        this.id = id;
        this.status = FixtureStatus.FixtureStatusLoading;
        this.type = FixtureType.FixtureTypeLight;
        this.name = "";
        this.modeList = true;
        this.outputType = FixtureControlType.FixtureControlTypeOnOff;
    }

    /**
     * Reads the definition (see the class comment). The controls, items and parameters are
     * replaced, and the roles of the controls are worked out again.
     */
    public void applyJson(JSONObject json) {
        if (json == null) {
            return;
        }
        this.type = FixtureType.fromCode(json.optInt("type"));
        this.category = json.optInt("category");
        this.name = json.optString("name", "");
        this.model = json.optString("model", null);
        this.vendor = json.optString("vendor", null);
        this.mode = json.optString("mode", null);
        this.addonType = json.optString("addonType", null);
        this.firmwarePrefix = json.optString("firmwarePrefix", null);
        this.extraInfo = json.optJSONObject("extra");
        this.driverType = json.optInt("driverType");
        this.levelFormat = json.optInt("levelFormat");
        this.levelSteps = json.optInt("levelSteps");
        this.buttonCount = json.optInt("buttonCount");
        this.hasButtons = json.optBoolean("hasButtons");
        this.switchCapable = json.optBoolean("switchCapable");
        this.hasSmartSwitch = json.optBoolean("smartSwitch");
        this.rotaryCapable = json.optBoolean("rotaryCapable");
        this.presenceCapable = json.optBoolean("presenceCapable");
        this.startupCapable = json.optBoolean("startupCapable");
        this.longPress = json.optBoolean("longPress");
        this.switchStyle = json.optInt("switchStyle");
        this.capabilities = json.optInt("capabilities");
        this.enOcean = json.optBoolean("enocean");
        this.sensorModes = json.optBoolean("sensorModes");
        this.switchModes = json.optBoolean("switchModes");
        this.modeList = json.optBoolean("modeList", true);
        this.minVersion = json.optInt("minVersion");
        this.latestFirmware = json.optInt("latestFirmware");
        this.latestThreshold = json.optInt("latestThreshold");
        this.latestVendorFirmware = json.optInt("latestVendorFirmware");
        this.fallbackVersion = json.optInt("fallbackVersion");
        this.batteryId = json.optInt("batteryControl", -1);
        this.defaultState = ValueRef.parse(json.optString("defaultState", null));
        this.offState = ValueRef.parse(json.optString("offState", null));
        this.valueId = json.optInt("valueId");
        this.fixedValue = ValueRef.parse(json.optString("fixedValue", null));
        if (this.fixedValue != null) {
            this.fixedValue.id = this.valueId;
        }
        readIds(json.optJSONArray("baseIds"), this.baseIds);
        readIds(json.optJSONArray("variantIds"), this.variantIds);
        readIds(json.optJSONArray("appearanceIds"), this.appearanceIds);
        this.strings = json.optJSONObject("strings");

        this.controls.clear();
        JSONArray controlsJson = json.optJSONArray("controls");
        if (controlsJson != null) {
            for (int i = 0; i < controlsJson.length(); i++) {
                JSONObject controlJson = controlsJson.optJSONObject(i);
                if (controlJson == null) {
                    continue;
                }
                Fixture control = createControl(controlJson);
                control.info = this;
                if (!controlJson.has("index")) {
                    control.index = i;
                }
                this.controls.add(control);
            }
        }
        this.items.clear();
        JSONArray itemsJson = json.optJSONArray("items");
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject item = itemsJson.optJSONObject(i);
                if (item != null) {
                    this.items.add(new UnitItem(item.optInt("slot", i), item.optString("label", null)));
                }
            }
        }
        this.parameters.clear();
        JSONArray parametersJson = json.optJSONArray("parameters");
        if (parametersJson != null) {
            for (int i = 0; i < parametersJson.length(); i++) {
                JSONObject parameter = parametersJson.optJSONObject(i);
                if (parameter != null) {
                    this.parameters.add(new Gateway(parameter));
                }
            }
        }
        assignControls();
        this.lastUpdated = System.currentTimeMillis();
    }

    private static void readIds(JSONArray array, List<Integer> ids) {
        ids.clear();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.optInt(i));
            }
        }
    }

    /**
     * Builds a control from its definition. A "type" with a class of its own gets that class,
     * another control type name (such as "vertical" or "sensor") a plain ColorControl of that
     * type, and anything else an UnknownFixture.
     */
    public static Fixture createControl(JSONObject json) {
        String kind = json.optString("type", "").toLowerCase(Locale.US);
        switch (kind) {
            case "onoff":
                return new OnOffFixtureControl(json);
            case "overheat":
            case "overheatindicator":
                return new OverheatFixtureControl(json);
            case "colorsource":
                return new ColorSourceControl(json);
            case "dimmer":
            case "slider":
                return new SliderControl(json);
            case "colortemperature":
                return new ColorTempControl(json);
            case "xy":
                return new XyColorControl(json);
            case "formatted":
                return new FormattedControl(json);
            case "ballast":
            case "ballastfailureindicator":
                return new BallastControl(json);
            case "sensorvalue":
                return new SensorGroupFixture(json);
            default:
                for (FixtureControlType type : FixtureControlType.ALL) {
                    if (type != FixtureControlType.FixtureControlTypeUnknown
                            && type.name().substring("FixtureControlType".length()).toLowerCase(Locale.US).equals(kind)) {
                        return new ColorControl(json);
                    }
                }
                return new UnknownFixture(json);
        }
    }

    /**
     * Works out the state size and which control plays which role, from the control types:
     * the first dimmer is the primary and gradient control, a vertical control the secondary and
     * the first dimmer or slider the tertiary one, the level that Unit.setLevel (the dimmer's drag)
     * sets. Without a dimmer the first level control is the primary. The
     * battery control is the one the definition names by id.
     */
    private void assignControls() {
        this.primaryControl = null;
        this.secondaryControl = null;
        this.tertiaryControl = null;
        this.gradientControl = null;
        this.rgbControl = null;
        this.xyControl = null;
        this.temperatureControl = null;
        this.colorSourceControl = null;
        this.temperatureLimitControl = null;
        this.temperatureStatusControl = null;
        this.faultControl = null;
        this.batteryControl = null;
        int size = 0;
        for (Fixture control : this.controls) {
            size = Math.max(size, control.offset + control.size);
            if (this.batteryControl == null && control.id == this.batteryId && control instanceof ColorControl) {
                this.batteryControl = (ColorControl) control;
            }
            switch (control.getControlType()) {
                case FixtureControlTypeDimmer:
                    if (this.gradientControl == null) {
                        this.gradientControl = control;
                        this.primaryControl = control;
                    }
                    if (this.tertiaryControl == null) {
                        this.tertiaryControl = control;
                    }
                    break;
                case FixtureControlTypeColorTemperature:
                    if (this.temperatureControl == null && control instanceof ValueRangeControl) {
                        this.temperatureControl = (ValueRangeControl) control;
                    }
                    break;
                case FixtureControlTypeRGB:
                    if (this.rgbControl == null) {
                        this.rgbControl = control;
                    }
                    break;
                case FixtureControlTypeXY:
                    if (this.xyControl == null && control instanceof XyColorControl) {
                        this.xyControl = (XyColorControl) control;
                    }
                    break;
                case FixtureControlTypeColorSource:
                    if (this.colorSourceControl == null && control instanceof ColorControl) {
                        this.colorSourceControl = (ColorControl) control;
                    }
                    break;
                case FixtureControlTypeOverheatIndicator:
                    if (this.temperatureStatusControl == null) {
                        this.temperatureStatusControl = control;
                    }
                    break;
                case FixtureControlTypeBallastFailureIndicator:
                    if (this.faultControl == null && control instanceof BallastControl) {
                        this.faultControl = (BallastControl) control;
                    }
                    break;
                case FixtureControlTypeTemperatureLimit:
                    if (this.temperatureLimitControl == null) {
                        this.temperatureLimitControl = control;
                    }
                    break;
                case FixtureControlTypeVertical:
                    if (this.secondaryControl == null) {
                        this.secondaryControl = control;
                    }
                    break;
                case FixtureControlTypeSlider:
                    if (this.tertiaryControl == null) {
                        this.tertiaryControl = control;
                    }
                    break;
                default:
                    break;
            }
        }
        if (this.primaryControl == null) {
            List<Fixture> levels = getLevelControls();
            this.primaryControl = levels.isEmpty() ? null : levels.get(0);
        }
        this.outputType = this.primaryControl != null ? this.primaryControl.getControlType()
                : FixtureControlType.FixtureControlTypeOnOff;
        this.stateSize = size;
    }

    public List<Fixture> getAllControls() {
        return this.controls;
    }

    /**
     * The controls the control views show: all but the unknown ones.
     */
    public List<ColorControl> getControls() {
        List<ColorControl> list = new ArrayList<>();
        for (Fixture control : this.controls) {
            if (control instanceof ColorControl) {
                list.add((ColorControl) control);
            }
        }
        return list;
    }

    /**
     * @return the shown control with this index (a command number), or null
     */
    public ColorControl getControl(int index) {
        for (ColorControl control : getControls()) {
            if (control.getIndex() == index) {
                return control;
            }
        }
        return null;
    }

    /**
     * @return the control with this id (as a unit-element action stores it), or null
     */
    public Fixture getFixture(int id) {
        for (Fixture control : this.controls) {
            if (control.id == id) {
                return control;
            }
        }
        return null;
    }

    /**
     * Controls that set a light level: on/off, dimmer, slider and channel controls.
     */
    public List<Fixture> getLevelControls() {
        return controlsOfType(FixtureControlType.FixtureControlTypeOnOff, FixtureControlType.FixtureControlTypeDimmer,
                FixtureControlType.FixtureControlTypeSlider, FixtureControlType.FixtureControlTypeChannel);
    }

    /**
     * Controls that drive an output: on/off, dimmer and channel controls.
     */
    public List<Fixture> getOutputControls() {
        return controlsOfType(FixtureControlType.FixtureControlTypeOnOff, FixtureControlType.FixtureControlTypeDimmer,
                FixtureControlType.FixtureControlTypeChannel, FixtureControlType.FixtureControlTypeChannelSwitch);
    }

    public List<Fixture> getSourceControls() {
        return controlsOfType(FixtureControlType.FixtureControlTypeColorSource);
    }

    /**
     * Adjustable controls beside the main level: vertical and white balance.
     */
    public List<Fixture> getExtraControls() {
        return controlsOfType(FixtureControlType.FixtureControlTypeVertical, FixtureControlType.FixtureControlTypeWhiteColorBalance);
    }

    /**
     * The formatted values the details page lists.
     */
    public List<FormattedControl> getFormattedControls() {
        List<FormattedControl> list = new ArrayList<>();
        for (Fixture control : this.controls) {
            if (control instanceof FormattedControl) {
                list.add((FormattedControl) control);
            }
        }
        return list;
    }

    public List<Fixture> controlsOfType(FixtureControlType... types) {
        List<Fixture> list = new ArrayList<>();
        for (Fixture control : this.controls) {
            FixtureControlType controlType = control.getControlType();
            for (FixtureControlType type : types) {
                if (controlType == type) {
                    list.add(control);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * The control that takes a colour: the RGB control, else the xy control.
     */
    public Fixture getColorControl() {
        return this.rgbControl != null ? this.rgbControl : this.xyControl;
    }

    /**
     * The first dimmer, when it is a shown control; null otherwise.
     */
    public ColorControl getDimmerControl() {
        return this.gradientControl instanceof ColorControl ? (ColorControl) this.gradientControl : null;
    }

    public List<UnitItem> getItems() {
        return this.items;
    }

    public Gateway parameterForTag(int tag) {
        for (Gateway parameter : this.parameters) {
            if (parameter.tag == tag) {
                return parameter;
            }
        }
        return null;
    }

    public int getLevelFormat() {
        return this.levelFormat;
    }

    public int getDriverType() {
        return this.driverType;
    }

    public int getSwitchStyle() {
        return this.switchStyle;
    }

    public int getMinVersion() {
        return this.minVersion;
    }

    public int getLatestFirmware() {
        return this.latestFirmware;
    }

    public List<Integer> getBaseIds() {
        return this.baseIds;
    }

    public List<Integer> getVariantIds() {
        return this.variantIds;
    }

    public List<Integer> getAppearanceIds() {
        return this.appearanceIds;
    }

    public String getLabel() {
        return this.name;
    }

    /**
     * @return the fixture's text for key, or null when it has none
     */
    public String getLabel(String key) {
        return this.strings != null && key != null ? this.strings.optString(key, null) : null;
    }

    /**
     * @return the fixture's text for text used as a key, or text itself (the same object) when
     *         the fixture has none, so callers can tell by identity
     */
    public String localize(String text) {
        String localized = getLabel(text);
        return localized != null ? localized : text;
    }

    /**
     * @return the text under name in the extra data's object under key, for example the "style"
     *         of "$unit_details_view"; null when there is none
     */
    public String getStyleProperty(String key, String name) {
        JSONObject properties = this.extraInfo != null ? this.extraInfo.optJSONObject(key) : null;
        return properties != null ? properties.optString(name, null) : null;
    }

    public boolean isLight() {
        return this.type == FixtureType.FixtureTypeLight;
    }

    public boolean isGateway() {
        return this.type == FixtureType.FixtureTypeGateway;
    }

    /**
     * Battery switches and push buttons.
     */
    public boolean isSwitchUnit() {
        return this.type == FixtureType.FixtureTypeBatterySwitch || this.type == FixtureType.FixtureTypePushButton;
    }

    /**
     * Fixtures with buttons of their own.
     */
    public boolean isSwitchFixture() {
        return this.buttonCount > 0 || this.hasButtons;
    }

    /**
     * Anything a user presses: switch units and fixtures with buttons.
     */
    public boolean isSwitch() {
        return isSwitchUnit() || isSwitchFixture();
    }

    public boolean isEnOceanSwitch() {
        return this.enOcean && isSwitch();
    }

    /**
     * True when the user can choose among appearances of the fixture.
     */
    public boolean hasAppearanceChoice() {
        return !this.appearanceIds.isEmpty();
    }

    /**
     * EnOcean switches whose faceplate is chosen among the appearances.
     */
    public boolean hasFaceplate() {
        return isEnOceanSwitch() && hasAppearanceChoice();
    }

    public boolean isAddressable() {
        return this.id > 0 && this.id < VIRTUAL_ID_START;
    }

    public boolean isVirtual() {
        return this.id >= VIRTUAL_ID_START;
    }

    /**
     * True when no control can be set.
     */
    public boolean isPassive() {
        for (Fixture control : this.controls) {
            if (!control.isReadonly()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True once the definition is loaded.
     */
    public boolean isUsable() {
        return this.status == FixtureStatus.FixtureStatusLoaded;
    }

    public boolean hasSensorModes() {
        return this.sensorModes;
    }

    public boolean hasSwitchModes() {
        return this.switchModes;
    }

    public boolean hasModeList() {
        return this.modeList;
    }

    public boolean hasLongPress() {
        return this.longPress;
    }

    /**
     * True for fixtures in mode "4", whose daylight sensor keeps the level constant.
     */
    public boolean usesMode4() {
        return "4".equals(this.mode);
    }

    public boolean hasFixedValue() {
        return this.fixedValue != null;
    }

    public ValueRef getFixedValue() {
        return this.fixedValue != null ? this.fixedValue.copy() : null;
    }

    /**
     * The definition's default state, or all level controls at their maximum.
     */
    public ValueRef getDefaultState() {
        if (this.defaultState != null) {
            return normalizeState(this.defaultState.copy());
        }
        ValueRef state = new ValueRef(this.stateSize);
        for (Fixture control : getLevelControls()) {
            control.setValue(control.getMaxValue(), state);
        }
        return state;
    }

    /**
     * The definition's off state, or all values 0.
     */
    public ValueRef getOffState() {
        if (this.offState != null) {
            return normalizeState(this.offState.copy());
        }
        return new ValueRef(this.stateSize);
    }

    /**
     * Fits a state to this fixture's state size: a state of the right size is returned as it
     * is, others as a copy cut or padded with zeros. Null stays null.
     */
    public ValueRef normalizeState(ValueRef state) {
        if (state == null || this.stateSize == 0 || state.size() == this.stateSize) {
            return state;
        }
        byte[] data = new byte[this.stateSize];
        System.arraycopy(state.data, 0, data, 0, Math.min(data.length, state.size()));
        return new ValueRef(state.id, data);
    }

    /**
     * The state as kept in an export: a normalized copy.
     */
    public ValueRef exportState(ValueRef state) {
        ValueRef normalized = normalizeState(state);
        return normalized != null ? normalized.copy() : null;
    }

    /**
     * The value of each control, for the log, for example "dimmer=128, colortemperature=40".
     */
    public String describeState(ValueRef state) {
        StringBuilder sb = new StringBuilder();
        for (Fixture control : this.controls) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(control.getShortName()).append('=').append(control.getValue(state));
        }
        return sb.toString();
    }

    /**
     * The colour a state shows, at brightness 0 to 1: the RGB value or the xy point when the
     * colour source is RGB or there is no temperature control, otherwise the colour of the
     * temperature. A fixture without colour controls shows white.
     */
    public int getColor(ValueRef state, Unit unit, float brightness) {
        boolean rgbSource = this.colorSourceControl == null || this.colorSourceControl.getValue(state) == 1;
        if (this.temperatureControl != null && !(rgbSource && (this.rgbControl != null || this.xyControl != null))) {
            int temperature = this.temperatureControl.temperatureForValue((int) this.temperatureControl.getValue(state));
            return UiUtils.colorForTemperature(temperature, brightness);
        }
        int color = Color.WHITE;
        if (this.rgbControl != null) {
            color = 0xff000000 | (int) this.rgbControl.getValue(state) & 0xffffff;
        } else if (this.xyControl != null) {
            PointF point = this.xyControl.pointForValue((int) this.xyControl.getValue(state));
            color = colorForXy(point.x, point.y);
        }
        float b = Math.max(0.0f, Math.min(1.0f, brightness));
        return Color.rgb(Math.round(Color.red(color) * b), Math.round(Color.green(color) * b), Math.round(Color.blue(color) * b));
    }

    /**
     * A copy of state showing color: in the RGB control, or as an xy point; the colour source
     * is set to RGB.
     */
    public ValueRef stateForColor(int color, Unit unit, ValueRef state) {
        if (state == null) {
            return null;
        }
        if (this.rgbControl == null && this.xyControl != null) {
            PointF point = xyForColor(color);
            return stateForXY(point.x, point.y, state);
        }
        ValueRef copy = state.copy();
        if (this.rgbControl != null) {
            this.rgbControl.setValue(color & 0xffffff, copy);
        }
        if (this.colorSourceControl != null) {
            this.colorSourceControl.setValue(1, copy);
        }
        return copy;
    }

    /**
     * A copy of state with the xy point x, y; the colour source is set to RGB.
     */
    public ValueRef stateForXY(float x, float y, ValueRef state) {
        if (state == null) {
            return null;
        }
        ValueRef copy = state.copy();
        if (this.xyControl != null) {
            this.xyControl.setValue(this.xyControl.valueForPoint(x, y), copy);
        }
        if (this.colorSourceControl != null) {
            this.colorSourceControl.setValue(1, copy);
        }
        return copy;
    }

    /**
     * The CIE xy point of an sRGB colour (D65).
     */
    private static PointF xyForColor(int color) {
        double r = linear(Color.red(color) / 255.0);
        double g = linear(Color.green(color) / 255.0);
        double b = linear(Color.blue(color) / 255.0);
        double x = 0.4124 * r + 0.3576 * g + 0.1805 * b;
        double y = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        double z = 0.0193 * r + 0.1192 * g + 0.9505 * b;
        double sum = x + y + z;
        if (sum <= 0.0) {
            return new PointF(0.3127f, 0.3290f);
        }
        return new PointF((float) (x / sum), (float) (y / sum));
    }

    /**
     * The sRGB colour of a CIE xy point at full brightness.
     */
    private static int colorForXy(float x, float y) {
        if (y <= 0.0f) {
            return Color.WHITE;
        }
        double bigY = 1.0;
        double bigX = bigY / y * x;
        double bigZ = bigY / y * (1.0f - x - y);
        double r = 3.2406 * bigX - 1.5372 * bigY - 0.4986 * bigZ;
        double g = -0.9689 * bigX + 1.8758 * bigY + 0.0415 * bigZ;
        double b = 0.0557 * bigX - 0.2040 * bigY + 1.0570 * bigZ;
        double max = Math.max(r, Math.max(g, b));
        if (max > 1.0) {
            r /= max;
            g /= max;
            b /= max;
        }
        return Color.rgb(channel(r), channel(g), channel(b));
    }

    private static double linear(double c) {
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static int channel(double c) {
        double v = c <= 0.0 ? 0.0 : c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
        return (int) Math.round(Math.max(0.0, Math.min(1.0, v)) * 255.0);
    }

    /**
     * Asks the cloud for the icon once; the icon callback stores it in icon.
     */
    public void loadIcon() {
        if (this.icon != null || this.iconRequested || this.casa == null || this.casa.cloudConnector == null) {
            return;
        }
        this.iconRequested = true;
        Log2.debug("load icon of fixture " + this.id);
        this.casa.cloudConnector.loadFixtureIcon(this, null);
    }

    /**
     * The built-in icon of the fixture's kind.
     */
    public Bitmap getDefaultIcon() {
        if (this.casa == null) {
            return null;
        }
        int res;
        if (isGateway()) {
            res = R.drawable.icon_gateway;
        } else if (isSwitchUnit()) {
            res = R.drawable.icon_wallswitch;
        } else if (this.type == FixtureType.FixtureTypeBatterySensor) {
            res = R.drawable.icon_presence;
        } else {
            res = R.drawable.icon_lamp;
        }
        return BitmapFactory.decodeResource(this.casa.getResources(), res);
    }

    /**
     * By name, ignoring case.
     */
    @Override
    public int compareTo(FixtureInfo other) {
        String first = this.name != null ? this.name : "";
        String second = other.name != null ? other.name : "";
        return first.compareToIgnoreCase(second);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "FixtureInfo(id=%d, name=%s, type=%s, status=%s, controls=%d)",
                this.id, this.name, this.type, this.status, this.controls.size());
    }
}

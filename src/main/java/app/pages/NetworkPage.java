/*
 * Edits a network's settings in a popover page: name, icon, nearby visibility, time zone, map
 * location, radio channels, type, email, passwords and, for extended firmware, a list of network
 * keys. initialize copies the network's values into this page's fields, onCreateView inflates the
 * layout, and onPopupLayout binds the widgets, registers this page as click, text and editor
 * listener and fills the widgets from those fields. Edits update the fields and hasChanges, and
 * updateButtons validates them to enable or disable Done. Done runs validateForSave, then
 * applyFieldsToNetwork writes the fields back and saveNetwork either finishes locally or hands the
 * network to a NetworkUpdater. The caller learns the outcome through resultListener.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentTransaction;

import app.control.AccessRole;
import app.control.BitmapSource2;
import app.control.FirmwareGrade;
import app.control.KeyList;
import app.control.Network2;
import app.control.NetworkMode;
import app.control.NetworkType;
import app.control.Profile;

import app.util.Log2;
import app.util.Preconditions;
import app.util.UiUtils;

import veldenia.ambi.pages.PasswordStrengthView;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class NetworkPage extends Popover implements FormListener, OnMapReadyCallback, GoogleMap.OnMapClickListener, View.OnLongClickListener {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Network being edited. When initialize creates it, it is only added to the domain by the save
     * branch of onClick.
     */
    public Network2 network;
    public boolean showBasicFields = false;
    public boolean showSecurityFields = false;
    /**
     * Type chosen on this page. It can differ from network.networkType until it is applied, and
     * that difference decides which fields are required in updateFieldVisibility and
     * validateField. NetworkTypeUnknown makes every field fail validation.
     */
    public NetworkType networkType = NetworkType.NetworkTypeUnknown;
    /**
     * True for a network created in initialize and for mode 2. New networks get editable channels,
     * a working prototype toggle, password strength checks and stricter key checks.
     */
    public boolean isNewNetwork;
    public String networkName;
    public NetworkMode networkMode = NetworkMode.NetworkMode2M;
    public String email;
    public FirmwareGrade firmwareGrade;
    public EditText nameField;
    public EditText emailField;
    public EditText managerPasswordField;
    public PasswordStrengthView managerPasswordStrength;
    public EditText guestPasswordField;
    public PasswordStrengthView guestPasswordStrength;
    public TextView typeText;
    public TextView modeText;
    public TimeZone timeZone;
    public TextView timeZoneText;
    public Location location;
    public TextView locationText;
    public boolean showNearby;
    public ToggleButton showNearbyToggle;
    public String managerPassword;
    public String guestPassword;
    public BitmapSource2 networkIcon;
    public View pageView;
    /**
     * Set by user edits. Together with field validity it decides in updateButtons whether Done is
     * enabled.
     */
    public boolean hasChanges;
    /**
     * File the camera intent writes to. onActivityResult deletes it and clears this field once an
     * image has been decoded.
     */
    public File cameraFile;
    /**
     * Set only for extended firmware, from the copy() of the network's key store. Deletions here
     * and edits on the key page act on this list; saving commits it and cancel reverts it.
     */
    public KeyList keyList;
    public NumberPicker channel0Picker;
    public NumberPicker channel1Picker;
    /**
     * Key row picked by long press. A delete menu click acts on its entry; onPause clears it.
     */
    public View selectedEntryView;
    /**
     * Called by notifyResult with a synthetic View tagged with the outcome, not with a real
     * clicked view.
     */
    public View.OnClickListener resultListener;
    public GoogleMap map;
    public int mode;
    public TextView networkIconPlaceholder;
    public ImageView networkIconView;
    public boolean allowPrototypes;
    public ToggleButton allowPrototypesToggle;

    /**
     * Labels come from the networktypes array, indexed by enum ordinal. An ordinal past the end of
     * the array gets the required placeholder; with a four-entry array, for example, ordinal 5
     * shows the placeholder.
     */
    public static String networkTypeName(Casa context, NetworkType networkType) {
        String[] names = context.getResources().getStringArray(R.array.networktypes);
        // demo networks are labelled with the first entry
        int idx = networkType == NetworkType.NetworkTypeDemo ? 0 : networkType.ordinal();
        return idx < names.length ? names[idx] : UiUtils.getString(context, R.string.placeholder_required);
    }

    /**
     * Must run before the view is created, because onCreateView and onPopupLayout read the state set
     * here. Modes 1, 2 and 3 show the basic fields, and modes 1, 2 and 4 show the security fields.
     * Mode 2 treats an existing network as new and starts with hasChanges set. Edits stay in these
     * fields until applyFieldsToNetwork.
     */
    public void initialize(Network2 network, FirmwareGrade fwGrade, int mode, View.OnClickListener resultListener) {
        this.mode = mode;
        this.showBasicFields = mode == 1 || mode == 2 || mode == 3;
        boolean securityMode = mode == 1 || mode == 2 || mode == 4;
        this.showSecurityFields = securityMode;
        // Without a network, a fresh one is created for the given firmware grade and starts with
        // no name, so the name field begins empty and is required.
        if (network == null) {
            this.network = Casa.instance.domain.createNetwork();
            this.network.initializeNew(fwGrade);
            this.network.setName(null);
            network = this.network;
            // A new network starts in the device's current time zone. It is only marked changed
            // and refreshed when that zone differs from the one initializeNew left.
            TimeZone current = TimeZone.getDefault();
            if (!Objects.equals(current, network.timeZone)) {
                network.timeZone = current;
                network.markChanged();
                network.controller.refresh();
            }
            this.isNewNetwork = true;
        } else {
            this.network = network;
            this.isNewNetwork = mode == 2;
        }
        // The grade is read back from the network, so fwGrade only matters when the network is
        // created here.
        this.firmwareGrade = this.network.grade;
        if (this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended) {
            // The page works on this list rather than on the store. applyFieldsToNetwork never
            // touches keys; saveNetwork commits them or passes them on.
            this.keyList = this.network.getKeyStore().copy();
        }
        this.resultListener = resultListener;
        this.hasChanges = mode == 2;
        this.networkIcon = this.network.networkImage;
        NetworkType networkType;
        // With the vendor feature tested here, a new network starts as protected. Otherwise it
        // starts Unknown, and validateField rejects every field until a type is picked, which
        // keeps Done disabled.
        if (Casa.instance.domain.hasFeature(Profile.Vendor.SkyLux)) {
            if (this.isNewNetwork) {
                networkType = NetworkType.NetworkTypeProtected;
            } else {
                networkType = this.network.networkType;
            }
        } else if (this.isNewNetwork) {
            networkType = NetworkType.NetworkTypeUnknown;
        } else {
            networkType = this.network.networkType;
        }
        this.networkType = networkType;
        this.networkMode = this.network.mode;
        this.showNearby = this.network.nearbyEnabled;
        this.allowPrototypes = this.network.allowPrototypes;
        this.timeZone = this.network.timeZone;
        // Coordinates of exactly (0, 0) mean no location, so such a network opens with location
        // null and an empty location row.
        if (this.network.longitude == 0.0d && this.network.latitude == 0.0d) {
            this.location = null;
        } else {
            this.location = new Location("gps");
            this.location.setLongitude(this.network.longitude);
            this.location.setLatitude(this.network.latitude);
        }
        this.networkName = this.network.name;
        this.email = this.network.email;
        this.managerPassword = this.network.managerPassword;
        this.guestPassword = this.network.guestPassword;
    }

    /**
     * Only a real change does anything. It sets hasChanges, relabels the type row, reapplies the
     * type to an extended key list, and then recomputes hints, visible password rows and Done.
     * typeText must already be bound by onPopupLayout.
     */
    public void setNetworkType(NetworkType type) {
        Log2.debug(this + " setNetworkType " + type + " was " + this.networkType);
        if (type != this.networkType) {
            this.hasChanges = true;
            this.networkType = type;
            this.typeText.setText(networkTypeName(Casa.instance, type));
            // keyList is null for regular firmware and can be null before initialize, hence the
            // double guard.
            if (this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended && this.keyList != null) {
                this.keyList.applyNetworkType(this.networkType);
            }
            updateFieldVisibility();
            updateButtons();
            UiUtils.hideKeyboard(this.pageView, Casa.instance, this.parentPopover);
        }
    }

    @Override
    public void onPopupLayout() {
        // Binds every widget field the other methods use. updateFieldVisibility, refreshIcon and
        // the validation methods dereference these widgets, so they need this to have run.
        if (this.pageView != null) {
            TextView firmwareText = (TextView) this.pageView.findViewById(R.id.network_page_firmware_text);
            if (this.isNewNetwork) {
                // New networks hide the firmware row. Existing ones label it regular or extended
                // from network.grade.
                MoreFragment.setRowVisible((View) firmwareText.getParent(), false, 0);
            } else {
                firmwareText.setText(this.network.grade == FirmwareGrade.FirmwareGradeExtended ? R.string.devices_firmwareExtended : R.string.devices_firmwareRegular);
                if (Casa.instance.domain.hasFeature(Profile.Vendor.Duravit)) {
                    ((TextView) this.pageView.findViewById(R.id.network_page_firmware_label)).setCompoundDrawablesRelativeWithIntrinsicBounds(UiUtils.getDrawable(Casa.instance, R.drawable.icon_update), null, null, null);
                }
            }
            this.nameField = (EditText) this.pageView.findViewById(R.id.network_page_name);
            this.emailField = (EditText) this.pageView.findViewById(R.id.network_page_email);
            this.managerPasswordField = (EditText) this.pageView.findViewById(R.id.network_page_managerpw);
            this.managerPasswordStrength = (PasswordStrengthView) this.pageView.findViewById(R.id.network_page_managerpw_label);
            this.guestPasswordField = (EditText) this.pageView.findViewById(R.id.network_page_guestpassword);
            this.guestPasswordStrength = (PasswordStrengthView) this.pageView.findViewById(R.id.network_page_guestpassword_label);
            this.typeText = (TextView) this.pageView.findViewById(R.id.network_page_type_text);
            this.typeText.setOnClickListener(this);
            this.pageView.findViewById(R.id.network_page_type_container).setOnClickListener(this);
            TextView modeLabel = (TextView) this.pageView.findViewById(R.id.network_page_mode_label);
            this.modeText = (TextView) this.pageView.findViewById(R.id.network_page_mode_text);
            View freqShow = this.pageView.findViewById(R.id.network_page_frequencies_show);
            View freqSet = this.pageView.findViewById(R.id.network_page_frequencies_set);
            View freqTitle = this.pageView.findViewById(R.id.network_page_frequencies_title);
            this.allowPrototypesToggle = (ToggleButton) this.pageView.findViewById(R.id.network_page_allowPrototypes);
            View prototypeRow = (View) this.allowPrototypesToggle.getParent();
            boolean show;
            // The prototype row shows only in developer mode on extended firmware. Only a new
            // network wires the toggle and its row, so on an existing network the row shows the
            // value but does not react.
            if (Casa.instance.domain.developerMode && this.network.grade == FirmwareGrade.FirmwareGradeExtended) {
                show = true;
            } else {
                show = false;
            }
            MoreFragment.setRowVisible(prototypeRow, show, 0);
            if (show && this.isNewNetwork) {
                this.allowPrototypesToggle.setOnCheckedChangeListener(new ToggleCheckListener(this));
                ((View) this.allowPrototypesToggle.getParent()).setOnClickListener(this);
            }
            View freqFooter = this.pageView.findViewById(R.id.network_page_frequencies_footer);
            // A footer left GONE by onCreateView skips all channel setup and leaves both pickers
            // null, so applyFieldsToNetwork keeps the network's stored channels.
            if (freqFooter.getVisibility() != View.GONE) {
                if (this.isNewNetwork) {
                    freqShow.setVisibility(View.GONE);
                    freqTitle.setVisibility(View.VISIBLE);
                    freqSet.setVisibility(View.VISIBLE);
                    ((View) this.modeText.getParent()).setOnClickListener(this);
                    this.channel0Picker = (NumberPicker) freqSet.findViewById(R.id.network_page_ch0);
                    this.channel1Picker = (NumberPicker) freqSet.findViewById(R.id.network_page_ch1);
                    ChannelFormatter channelFormatter = ChannelFormatter.INSTANCE;
                    ChannelChangeListener channelChangeListener = new ChannelChangeListener(this);
                    // Both pickers share the 39 strings ChannelFormatter gives for values 0 to 38.
                    // A picker value plus one is the stored channel.
                    String[] pickerValues = new String[39];
                    for (int idx = 0; idx < 39; idx++) {
                        pickerValues[idx] = channelFormatter.format(idx);
                    }
                    NumberPicker[] pickers = new NumberPicker[]{this.channel0Picker, this.channel1Picker};
                    for (int pickerIdx = 0; pickerIdx < 2; pickerIdx++) {
                        NumberPicker picker = pickers[pickerIdx];
                        int channel;
                        if (picker == this.channel0Picker) {
                            // The first picker reads the low byte of channels and the second reads
                            // getUnitChannel. Both are shifted down by one, so stored channel 1
                            // selects value 0 and channel 39 selects 38.
                            channel = this.network.channels & 255;
                        } else {
                            channel = this.network.getUnitChannel();
                        }
                        picker.setFormatter(channelFormatter);
                        picker.setMinValue(0);
                        picker.setMaxValue(38);
                        picker.setDisplayedValues(pickerValues);
                        picker.setValue(channel - 1);
                        picker.setOnValueChangedListener(channelChangeListener);
                    }
                } else {
                    // Existing networks cannot change channels or mode. Frequencies appear as
                    // read-only text, the mode row loses its drawable and is greyed, and a visible
                    // prototype row is drawn half transparent.
                    freqShow.setVisibility(View.VISIBLE);
                    freqTitle.setVisibility(View.GONE);
                    freqSet.setVisibility(View.GONE);
                    this.modeText.setCompoundDrawables(null, null, null, null);
                    this.modeText.setTextColor(UiUtils.lightGray);
                    UiUtils.dimLabel(modeLabel);
                    // For example, a low byte of 5 and a unit channel of 10 read as 2411, 2421
                    // Mhz.
                    TextView freqShowLabel = (TextView) freqShow.findViewById(R.id.network_page_frequencies_show_label);
                    TextView freqShowText = (TextView) freqShow.findViewById(R.id.network_page_frequencies_show_text);
                    UiUtils.dimLabel(freqShowLabel);
                    freqShowText.setTextColor(UiUtils.lightGray);
                    // channel numbers map to 2 MHz steps starting at 2401 MHz
                    freqShowText.setText(String.format(Locale.US, "%d, %d Mhz", new Object[]{Integer.valueOf((this.network.channels & 255) * 2 + 2401), Integer.valueOf((this.network.getUnitChannel() * 2) + 2401)}));
                    if (prototypeRow.getVisibility() == View.VISIBLE) {
                        prototypeRow.setAlpha(0.5f);
                    }
                }
            }
            // The toggles report changes through their own checked-change listeners. Their
            // container rows go to onClick, which flips the toggle.
            this.showNearbyToggle = (ToggleButton) this.pageView.findViewById(R.id.network_page_showNearby);
            this.showNearbyToggle.setOnCheckedChangeListener(new NearbyToggleListener(this));
            ((View) this.showNearbyToggle.getParent()).setOnClickListener(this);
            this.timeZoneText = (TextView) this.pageView.findViewById(R.id.network_page_timezone_text);
            ((View) this.timeZoneText.getParent()).setOnClickListener(this);
            this.locationText = (TextView) this.pageView.findViewById(R.id.network_page_location_text);
            ((View) this.locationText.getParent()).setOnClickListener(this);
            // The name always shows as required, matching validateField, which rejects an empty
            // name whenever basic fields are shown.
            this.nameField.setHint(R.string.placeholder_required);
            this.nameField.addTextChangedListener(this);
            this.emailField.addTextChangedListener(this);
            this.managerPasswordField.addTextChangedListener(this);
            this.guestPasswordField.addTextChangedListener(this);
            this.nameField.setOnEditorActionListener(this);
            this.emailField.setOnEditorActionListener(this);
            this.managerPasswordField.setOnEditorActionListener(this);
            this.guestPasswordField.setOnEditorActionListener(this);
            this.nameField.setFocusableInTouchMode(true);
            this.emailField.setFocusableInTouchMode(true);
            this.managerPasswordField.setFocusableInTouchMode(true);
            this.guestPasswordField.setFocusableInTouchMode(true);
            // setText fires afterTextChanged. That handler only sets hasChanges while the page is
            // resumed.
            if (this.networkName != null) {
                this.nameField.setText(this.networkName);
            }
            if (this.email != null) {
                this.emailField.setText(this.email);
            }
            if (this.managerPassword != null) {
                this.managerPasswordField.setText(this.managerPassword);
            }
            if (this.managerPassword != null) {
                this.managerPasswordStrength.updateStrength(Casa.instance, this.managerPassword);
            }
            if (this.guestPassword != null) {
                this.guestPasswordField.setText(this.guestPassword);
            }
            if (this.guestPassword != null) {
                this.guestPasswordStrength.updateStrength(Casa.instance, this.guestPassword);
            }
            this.typeText.setText(networkTypeName(Casa.instance, this.networkType));
            this.networkIconView = (ImageView) this.pageView.findViewById(R.id.network_page_icon_view);
            this.networkIconPlaceholder = (TextView) this.pageView.findViewById(R.id.network_page_icon);
            ViewGroup iconContainer = (ViewGroup) this.pageView.findViewById(R.id.network_page_icon_container);
            if (Casa.instance.domain.networkIconsEnabled) {
                iconContainer.setOnClickListener(this);
                this.networkIconView.setOnClickListener(this);
                this.networkIconPlaceholder.setOnClickListener(this);
            } else {
                MoreFragment.setRowVisible(iconContainer, false, 0);
            }
            if (this.isNewNetwork && this.showSecurityFields && this.mode == 1) {
                // a new network only shows the first paragraph of the password footer
                TextView footer = null;
                if (this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular) {
                    footer = (TextView) this.pageView.findViewById(R.id.network_page_regularpw_footer);
                } else {
                    View footerContainer = this.pageView.findViewById(R.id.network_page_addpw_footer);
                    if (footerContainer != null) {
                        footer = (TextView) footerContainer;
                    }
                }
                // The regular footer is looked up directly. The extended one is cast from a
                // possibly missing view, so footer can stay null and the trimming is skipped.
                if (footer != null) {
                    CharSequence footerText = footer.getText();
                    if (footerText != null) {
                        // Only the text before the first pair of consecutive newlines stays. For
                        // example, "First" + two newlines + "Second" becomes "First"; text without
                        // such a pair is left whole.
                        int divider = footerText.toString().indexOf("\n\n");
                        if (divider != -1) {
                            footer.setText(footerText.toString().substring(0, divider));
                        }
                    }
                }
            }
            // Compact layout applies only to new networks in mode 1 with the vendor feature, and
            // only when the location footer shares a parent with the icon container. All index
            // arithmetic below depends on the inflated layout's row order.
            boolean compactLayout = Casa.instance.domain.hasFeature(Profile.Vendor.SkyLux) && this.isNewNetwork && this.mode == 1;
            if (compactLayout) {
                // rearrange the rows of the page for the compact new network layout
                View iconFooter = this.pageView.findViewById(R.id.network_page_icon_container);
                View locationFooter = this.pageView.findViewById(R.id.network_page_location_footer);
                ViewGroup parent = (ViewGroup) iconFooter.getParent();
                if (locationFooter.getParent() == parent) {
                    // Rows from the one before the icon container through the location footer move
                    // into the sharing section, right after the password footer's container. The
                    // password footer takes the location footer's bottom padding, and the location
                    // footer's bottom padding drops to zero.
                    int locationStart = parent.indexOfChild(iconFooter) - 1;
                    int locationEnd = parent.indexOfChild(locationFooter);
                    View addPwFooter = this.pageView.findViewById(R.id.network_page_addpw_footer);
                    addPwFooter.setPadding(addPwFooter.getPaddingLeft(), addPwFooter.getPaddingTop(), addPwFooter.getPaddingRight(), locationFooter.getPaddingBottom());
                    locationFooter.setPadding(locationFooter.getPaddingLeft(), locationFooter.getPaddingTop(), locationFooter.getPaddingRight(), 0);
                    ViewGroup sharingGroup = (ViewGroup) addPwFooter.getParent().getParent();
                    int sharingPos = sharingGroup.indexOfChild((View) addPwFooter.getParent());
                    moveChildren(parent, locationStart, locationEnd, sharingGroup, sharingPos);
                    View emailRow = (View) this.pageView.findViewById(R.id.network_page_email_label).getParent();
                    ViewGroup emailGroup = (ViewGroup) emailRow.getParent();
                    int pos = emailGroup.indexOfChild(emailRow);
                    View nameRow = (View) this.pageView.findViewById(R.id.network_page_name_label).getParent();
                    ViewGroup networkGroup = (ViewGroup) nameRow.getParent();
                    // Four rows, from the one before the email row to two after it, move in after
                    // the name row.
                    moveChildren(emailGroup, pos - 1, pos + 2, networkGroup, networkGroup.indexOfChild(nameRow));
                    View typeParent = (View) this.pageView.findViewById(R.id.network_page_type_label).getParent();
                    ViewGroup typeGroup = (ViewGroup) typeParent.getParent();
                    int typePos = typeGroup.indexOfChild(typeParent);
                    // Regular firmware anchors on the manager password row and inserts one row
                    // further down, also revealing the row two below the anchor. Extended firmware
                    // inserts directly after the add key row.
                    boolean hasManagerPassword = this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular;
                    View sharingParent = hasManagerPassword ? (View) this.pageView.findViewById(R.id.network_page_managerpw_label).getParent() : this.pageView.findViewById(R.id.network_page_addpw);
                    ViewGroup targetGroup = (ViewGroup) sharingParent.getParent();
                    int targetPos = targetGroup.indexOfChild(sharingParent) + (hasManagerPassword ? 1 : 0);
                    if (hasManagerPassword) {
                        targetGroup.getChildAt(targetPos + 1).setVisibility(View.VISIBLE);
                    }
                    // The rows two before, one after and two after the type row are hidden. The
                    // type row and the one before it move, and lose their click handling and
                    // drawable, so the type stays at the protected value set in initialize.
                    typeGroup.getChildAt(typePos - 2).setVisibility(View.GONE);
                    typeGroup.getChildAt(typePos + 1).setVisibility(View.GONE);
                    typeGroup.getChildAt(typePos + 2).setVisibility(View.GONE);
                    moveChildren(typeGroup, typePos - 1, typePos, targetGroup, targetPos);
                    ((View) this.typeText.getParent()).setOnClickListener(null);
                    this.typeText.setOnClickListener(null);
                    this.typeText.setCompoundDrawablesRelative(null, null, null, null);
                }
            }
            // Text, toggles and the key list are filled after any rows have moved.
            refreshIcon();
            this.modeText.setText(PairingPage.getModeLabel(Casa.instance, this.networkMode));
            updateTimeZoneText();
            updateLocationText();
            updateFieldVisibility();
            if (this.showNearby != this.showNearbyToggle.isChecked()) {
                this.showNearbyToggle.setChecked(this.showNearby);
            }
            if (this.allowPrototypes != this.allowPrototypesToggle.isChecked()) {
                this.allowPrototypesToggle.setChecked(this.allowPrototypes);
            }
            populateKeyList();
            // The fourteen label ids map one to one onto the views array, which gets the UI filter
            // in a single call.
            int[] perViewTints = new int[]{R.id.network_page_name_label, R.id.network_page_showNearby_label, R.id.network_page_timezone_label, R.id.network_page_location_label, R.id.network_page_mode_label, R.id.network_page_type_label, R.id.network_page_guestpassword_label, R.id.network_page_email_label, R.id.network_page_managerpw_label, R.id.network_page_icon_label, R.id.network_page_frequencies_show_label, R.id.network_page_allowPrototypes_label, R.id.network_page_firmware_label, R.id.network_page_addpw};
            View[] views = new View[14];
            int labelIdx = 0;
            int viewIdx = 0;
            while (labelIdx < 14) {
                views[viewIdx] = this.pageView.findViewById(perViewTints[labelIdx]);
                labelIdx++;
                viewIdx++;
            }
            Casa.instance.ui.applyFilterToViews(views, true, false);
            // With the vendor feature, four of the just-filtered labels are hidden again.
            if (Casa.instance.domain.hasFeature(Profile.Vendor.SkyLux)) {
                int[] hiddenFieldLabels = new int[]{R.id.network_page_timezone_label, R.id.network_page_location_label, R.id.network_page_showNearby_label, R.id.network_page_mode_label};
                View[] filteredViews = new View[4];
                int hiddenIdx = 0;
                int filteredIdx = 0;
                while (hiddenIdx < 4) {
                    filteredViews[filteredIdx] = this.pageView.findViewById(hiddenFieldLabels[hiddenIdx]);
                    hiddenIdx++;
                    filteredIdx++;
                }
                UI.hideViews(filteredViews);
            }
        }
    }

    /**
     * Moves children start to end, both inclusive, of one group into another after index toIdx,
     * keeping their order. Removing from the highest index first keeps the lower indexes valid.
     * Each child goes to toIdx + 1, pushing the ones already moved down: moving A, B and C to
     * toIdx 5 inserts C at 6, then B at 6, then A at 6, giving A, B, C.
     */
    public static void moveChildren(ViewGroup from, int start, int end, ViewGroup toGroup, int toIdx) {
        for (int fromIdx = end; fromIdx >= start; fromIdx--) {
            View child = from.getChildAt(fromIdx);
            from.removeViewAt(fromIdx);
            toGroup.addView(child, toIdx + 1);
        }
    }

    public final void updateFieldVisibility() {
        // A field only becomes required when the network is new or its type is being changed.
        // Otherwise saved passwords can stay as they are, and the hint says optional.
        boolean s = this.isNewNetwork || this.networkType != this.network.networkType;
        boolean hasManagerPw;
        boolean hasGuestPw = false;
        // Branches on the enum ordinal of the chosen type. Ordinals 1 and 3 show manager fields
        // with a required email. Ordinal 2 also shows guest fields and can require both passwords.
        // Ordinals 0, 5 and 6 hide the manager section and mark everything optional. Any other
        // ordinal shows the manager section and leaves the hints as they were.
        switch (this.networkType.ordinal()) {
            case 1:
            case 3:
                this.emailField.setHint(R.string.placeholder_required);
                this.managerPasswordField.setHint(s ? R.string.placeholder_required : R.string.placeholder_optional);
                this.guestPasswordField.setHint(R.string.placeholder_optional);
                hasManagerPw = true;
                break;
            case 2:
                this.emailField.setHint(R.string.placeholder_required);
                this.managerPasswordField.setHint(s ? R.string.placeholder_required : R.string.placeholder_optional);
                this.guestPasswordField.setHint(s ? R.string.placeholder_required : R.string.placeholder_optional);
                hasManagerPw = true;
                hasGuestPw = true;
                break;
            case 0:
            case 5:
            case 6:
                this.emailField.setHint(R.string.placeholder_optional);
                this.managerPasswordField.setHint(R.string.placeholder_optional);
                this.guestPasswordField.setHint(R.string.placeholder_optional);
                hasManagerPw = false;
                break;
            default:
                hasManagerPw = true;
                break;
        }
        this.pageView.findViewById(R.id.network_page_admin).setVisibility(hasManagerPw ? View.VISIBLE : View.GONE);
        this.pageView.findViewById(R.id.network_page_guest).setVisibility(hasGuestPw ? View.VISIBLE : View.GONE);
        // Inside the manager section, regular firmware shows the password fields and extended
        // firmware shows the key list instead.
        if (hasManagerPw) {
            boolean s2;
            if (this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular) {
                s2 = true;
            } else {
                s2 = false;
            }
            View view = this.pageView.findViewById(R.id.network_page_regular);
            view.setVisibility(s2 ? View.VISIBLE : View.GONE);
            View addPwView = this.pageView.findViewById(R.id.network_page_extended);
            addPwView.setVisibility(s2 ? View.GONE : View.VISIBLE);
        }
        UiUtils.styleEditText(Casa.instance, this.nameField);
        UiUtils.styleEditText(Casa.instance, this.emailField);
        UiUtils.styleEditText(Casa.instance, this.managerPasswordField);
        UiUtils.styleEditText(Casa.instance, this.guestPasswordField);
    }

    /**
     * Rebuilds the key rows from scratch on every call. It only does anything on extended firmware
     * with a key list, and only entries of the network key type are counted and listed.
     */
    public final void populateKeyList() {
        KeyList.KeyType keyType = KeyList.KeyType.KeyTypeNetwork;
        if (this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended && this.keyList != null) {
            View addKeyButton = this.pageView.findViewById(R.id.network_page_addpw);
            int numKeys = 0;
            for (KeyList.KeyEntry entry : (ArrayList<KeyList.KeyEntry>) (ArrayList) this.keyList.getEntries()) {
                if (entry.type == keyType) {
                    numKeys++;
                }
            }
            float f;
            // no more than 10 network keys can be added
            if (numKeys >= 10) {
                addKeyButton.setOnClickListener(null);
                f = 0.5f;
            } else {
                addKeyButton.setOnClickListener(this);
                f = 1.0f;
            }
            addKeyButton.setAlpha(f);
            ViewGroup passwordContainer = (ViewGroup) this.pageView.findViewById(R.id.network_page_pw_container);
            passwordContainer.removeAllViews();
            for (KeyList.KeyEntry keyEntry : (ArrayList<KeyList.KeyEntry>) (ArrayList) this.keyList.getEntries()) {
                if (keyEntry.type == keyType) {
                    // Each row is tagged with its KeyEntry. onClick and onLongClick recognise key
                    // rows by that tag, and the delete branch reads the entry back from it.
                    View keyView = Casa.instance.getLayoutInflater().inflate(R.layout.network_item, null);
                    keyView.findViewById(R.id.network_item_activity).setVisibility(View.GONE);
                    keyView.setTag(keyEntry);
                    keyView.setLongClickable(true);
                    keyView.setOnLongClickListener(this);
                    keyView.setOnClickListener(this);
                    ImageView icon = (ImageView) keyView.findViewById(R.id.network_item_icon);
                    icon.setImageResource(R.drawable.icon_password);
                    Casa.instance.ui.applyFilterTo(icon, true, false);
                    ((TextView) keyView.findViewById(R.id.network_item_label)).setText(keyEntry.name);
                    ((TextView) keyView.findViewById(R.id.network_item_detail)).setText(new StringBuilder().append(AccessRole.getLabel(Casa.instance, keyEntry.role)).append(UiUtils.hasText(keyEntry.password) ? " ★" : this.isNewNetwork ? " ✎" : keyEntry.id == this.network.keyId ? " ✓" : "").toString());
                    passwordContainer.addView(keyView);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the highlight of a key row still picked by long press.
        if (this.selectedEntryView != null) {
            this.selectedEntryView.setSelected(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the picked key row, so a later delete menu click no longer finds an entry.
        if (this.selectedEntryView != null) {
            this.selectedEntryView.setSelected(false);
            this.selectedEntryView = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        // Only an existing network hides sections by mode. A new network keeps every section as
        // inflated, whatever the mode.
        View view = inflater.inflate(R.layout.network_page, container, false);
        View generalView = view.findViewById(R.id.network_page_general);
        View securityView = view.findViewById(R.id.network_page_sharing);
        View locationView = view.findViewById(R.id.network_page_location);
        ViewGroup radioView = (ViewGroup) view.findViewById(R.id.network_page_radio);
        // For new networks that have the controller feature, outside developer mode, the radio
        // rows from title to footer are hidden. This makes onPopupLayout skip the channel pickers,
        // because it checks whether the footer is GONE.
        if (this.isNewNetwork) {
            if (Casa.instance.domain.hasFeature(Profile.Vendor.SkyLux) && !Casa.instance.domain.developerMode) {
                radioView.setVisibility(View.VISIBLE);
                View radioTitle = radioView.findViewById(R.id.network_page_frequencies_title);
                View radioFooter = radioView.findViewById(R.id.network_page_frequencies_footer);
                int radioStart = radioView.indexOfChild(radioTitle);
                int radioEnd = radioView.indexOfChild(radioFooter);
                for (int childIdx = radioStart; childIdx <= radioEnd; childIdx++) {
                    radioView.getChildAt(childIdx).setVisibility(View.GONE);
                }
            }
        } else {
            int visibility;
            int radioVisibility;
            if (this.showBasicFields) {
                // 0 and 8 are View.VISIBLE and View.GONE.
                visibility = 0;
            } else {
                visibility = 8;
            }
            generalView.setVisibility(visibility);
            if (this.showSecurityFields) {
                visibility = 0;
            } else {
                visibility = 8;
            }
            securityView.setVisibility(visibility);
            if (this.showBasicFields) {
                visibility = 0;
            } else {
                visibility = 8;
            }
            locationView.setVisibility(visibility);
            if (this.showBasicFields) {
                radioVisibility = 0;
            } else {
                radioVisibility = 8;
            }
            radioView.setVisibility(radioVisibility);
        }
        // The layout is wrapped in a ScrollView, which is returned. pageView keeps the inner
        // layout, which onPopupLayout and the other methods search by id.
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(Casa.instance.getResources().getColor(R.color.lightbackground));
        scrollView.addView(view);
        this.pageView = view;
        UiUtils.setupView(Casa.instance, view, this);
        return scrollView;
    }

    @Override
    @SuppressLint({"ResourceType"})
    public void onClick(View view) {
        boolean promptPassword = true;
        // The else branch deletes the long-pressed key. Every other click, including delete with
        // no picked row, runs through the chain below.
        if (this.selectedEntryView == null || view.getId() != R.string.btn_delete) {
            if (this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended && (view.getId() == R.id.network_page_addpw || (view.getTag() instanceof KeyList.KeyEntry))) {
                KeyList.KeyEntry keyEntry = (KeyList.KeyEntry) view.getTag();
                // Tapping a key of an existing network opens it without requiring a password. The
                // add button, whose entry is null, and any key of a new network require one.
                if (!this.isNewNetwork && keyEntry != null) {
                    promptPassword = false;
                }
                openKeyPage(keyEntry, promptPassword);
            } else if (view == this.typeText || view.getId() == R.id.network_page_type_container) {
                UiUtils.hideKeyboard(this.pageView, Casa.instance, this.parentPopover);
                Popover nextPage = Popover.newPopover(NetworkTypePage.class.getName(), this.parentPopover, null, null);
                UI.openPage(nextPage, "NetworkTypePage", true, true);
                ((NetworkTypePage) nextPage).networkPage = this;
            } else if (view == this.modeText || view == this.modeText.getParent()) {
                UiUtils.hideKeyboard(this.pageView, Casa.instance, this.parentPopover);
                Popover nextPage = Popover.newPopover(NetworkModePage.class.getName(), this.parentPopover, null, null);
                UI.openPage(nextPage, "NetworkModePage", true, true);
                NetworkModePage modePage = (NetworkModePage) nextPage;
                FirmwareGrade firmwareGrade = this.firmwareGrade;
                modePage.networkPage = this;
                // The mode page also gets the firmware grade, so it can offer modes suited to the
                // grade.
                modePage.firmwareGrade = firmwareGrade;
            } else if (view == this.timeZoneText || view == this.timeZoneText.getParent()) {
                UiUtils.hideKeyboard(this.pageView, Casa.instance, this.parentPopover);
                // The alert offers the device's current zone, and SetTimeZoneListener is handed
                // that zone for the Yes answer. No leaves the zone unchanged.
                TimeZone currentZone = TimeZone.getDefault();
                UiUtils.showAlert(Casa.instance, "setTimeZone", UiUtils.formatString(Casa.instance, R.string.network_timeZoneSetToCurrent, currentZone.getDisplayName()), R.string.btn_yes, new SetTimeZoneListener(this, currentZone), R.string.btn_no, null);
            } else if (view.getId() == R.id.network_page_showNearby_container) {
                // A row tap flips the toggle, and the toggle's checked-change listener then
                // records the value.
                this.showNearbyToggle.setChecked(!this.showNearby);
            } else if (view.getId() == R.id.network_page_allowPrototypes_container) {
                this.allowPrototypesToggle.setChecked(!this.allowPrototypes);
            } else if (view == this.showNearbyToggle) {
                // A direct click on the toggle copies its state into the field and counts as a
                // change.
                this.showNearby = this.showNearbyToggle.isChecked();
                if (this.showNearby != this.showNearbyToggle.isChecked()) {
                    this.showNearbyToggle.setChecked(this.showNearby);
                }
                this.hasChanges = true;
                updateButtons();
            } else if (view == this.allowPrototypesToggle) {
                this.allowPrototypes = this.allowPrototypesToggle.isChecked();
                if (this.allowPrototypes != this.allowPrototypesToggle.isChecked()) {
                    this.allowPrototypesToggle.setChecked(this.allowPrototypes);
                }
                this.hasChanges = true;
                updateButtons();
            } else if (view == this.locationText || view == this.locationText.getParent()) {
                UiUtils.hideKeyboard(this.pageView, Casa.instance, this.parentPopover);
                // Opens a map over the page. With a saved location the right button becomes a
                // marker icon tagged locate. Without one it is a disabled Done that
                // updateMapLocation enables after a tap on the map.
                ActionBarHelper bar = getActionBarController();
                if (bar != null) {
                    Drawable done;
                    Boolean doneEnabled;
                    String doneTag;
                    String doneTitle;
                    if (this.location != null) {
                        done = UiUtils.getDrawable(Casa.instance, R.drawable.icon_marker);
                        doneEnabled = Boolean.TRUE;
                        doneTag = "locate";
                        doneTitle = "";
                    } else {
                        doneTitle = UiUtils.getString(Casa.instance, R.string.btn_done_android);
                        doneEnabled = Boolean.FALSE;
                        done = null;
                        doneTag = "done";
                    }
                    bar.setRightButton(doneTitle, doneTag, done, this, doneEnabled);
                    bar.setLeftButton(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
                }
                FragmentTransaction transaction = getHostFragmentManager().beginTransaction();
                GoogleMapOptions mapOptions = new GoogleMapOptions();
                mapOptions.mapToolbarEnabled(Boolean.TRUE);
                // Map type 1 is the library's normal road map. An existing location centres the
                // camera at zoom 14.
                mapOptions.mapType(1);
                if (this.location != null) {
                    mapOptions.camera(new CameraPosition(new LatLng(this.location.getLatitude(), this.location.getLongitude()), 14.0f, 0.0f, 0.0f));
                }
                // The map fragment goes into this page's parent container and onto the back stack.
                // onMapReady receives the map asynchronously.
                SupportMapFragment mapFragment = SupportMapFragment.newInstance(mapOptions);
                transaction.add(getParentId(), mapFragment, null);
                transaction.addToBackStack(null);
                transaction.commit();
                mapFragment.getMapAsync(this);
            } else if (view.getTag() == "locate") {
                // Locate turns tap picking back on, so the next tap replaces the location.
                zoomToUserLocation();
            } else if (view.getTag() == "back") {
                // Back refreshes Done and closes without marking a change.
                updateButtons();
                UiUtils.hideKeyboard(this.pageView, Casa.instance, this.parentPopover);
                UiUtils.closePage(Casa.instance, this.parentPopover, this);
            } else if (view.getTag() == "cancel") {
                UiUtils.hideKeyboard(this.pageView, Casa.instance, this.parentPopover);
                // Cancel drops all edits. Pending key changes are reverted, and the listener gets
                // the cancel notification from notifyResult with a null argument.
                UiUtils.closePage(Casa.instance, this.parentPopover, this);
                if (this.keyList != null) {
                    this.keyList.revert();
                }
                notifyResult(null);
            } else if (view.getTag() == "done") {
                // Done on the map marks a change only when a location has been picked. Its text is
                // refreshed before the map closes.
                if (this.location != null) {
                    this.hasChanges = true;
                    updateLocationText();
                }
                updateButtons();
                UiUtils.closePage(Casa.instance, this.parentPopover, this);
            } else if (view.getId() == R.id.network_page_icon || view.getId() == R.id.network_page_icon_view || view.getId() == R.id.network_page_icon_container) {
                // The camera item appears only on devices with a camera, and delete appears only
                // while an icon is set.
                MenuDialog menu = MenuDialog.create(Casa.instance);
                if (Casa.instance.hasCamera()) {
                    menu.addItem(R.string.lamp_useCamera, this);
                }
                menu.addItem(R.string.lamp_useGallery, this);
                if (this.networkIcon != null) {
                    menu.addItem(R.string.lamp_deleteIcon, this);
                }
                menu.show(this, "NetworkIcon", view);
            } else if (view.getId() == R.string.lamp_useGallery) {
                // Picks an image document. The menu string id goes along and comes back as the
                // request code, which onActivityResult passes to decodeImageResult with the camera
                // id to tell the two sources apart.
                Intent imageIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                imageIntent.setType("image/*");
                imageIntent.addCategory("android.intent.category.OPENABLE");
                requestCameraPermission(imageIntent, R.string.lamp_useGallery);
            } else if (view.getId() == R.string.lamp_useCamera) {
                Intent imageCaptureIntent = new Intent();
                // createCameraFile prepares the capture intent and returns the file that
                // onActivityResult later reads and deletes.
                this.cameraFile = UiUtils.createCameraFile(Casa.instance, imageCaptureIntent);
                requestCameraPermission(imageCaptureIntent, R.string.lamp_useCamera);
            } else if (view.getId() == R.string.lamp_deleteIcon) {
                // Only the page's icon is cleared here. applyFieldsToNetwork releases the
                // network's stored image when saving.
                this.networkIcon = null;
                this.hasChanges = true;
                refreshIcon();
                updateButtons();
            } else if (view.getTag() == "save") {
                Log2.debug(this + "onSave");
                UiUtils.hideKeyboard(this.pageView, Casa.instance, this.parentPopover);
                // A new network is validated, filled from the fields, added to the domain and
                // activated before saveNetwork. An existing network goes to saveNetwork right
                // after validation.
                if (this.isNewNetwork) {
                    if (validateForSave()) {
                        Log2.debug(this + "creating network");
                        applyFieldsToNetwork();
                        Casa.instance.domain.addNetwork(this.network);
                        this.network.activate();
                        saveNetwork();
                    }
                } else if (validateForSave()) {
                    Log2.debug(this + "updated network");
                    saveNetwork();
                }
            }
        } else {
            KeyList.KeyEntry keyEntry = (KeyList.KeyEntry) this.selectedEntryView.getTag();
            if (!(keyEntry == null || this.keyList == null)) {
                KeyList keys = this.keyList;
                // The entry is removed while holding the entries lock, and modified is set only
                // when the entry was present.
                synchronized (keys.entries) {
                    if (keys.entries.contains(keyEntry)) {
                        keys.entries.remove(keyEntry);
                        Log2.debug(keys + " deleteEntry deleted " + keyEntry);
                        keys.modified = true;
                    }
                }
                // modified can also be left over from earlier edits. In either case the rows are
                // rebuilt and Done refreshed while the list has unsaved changes.
                if (this.keyList.modified) {
                    this.hasChanges = true;
                    populateKeyList();
                    updateButtons();
                }
            }
        }
    }

    @Override
    public void showHelp() {
        HelpDialog dialog = HelpDialog.create(Casa.instance, this.parentPopover);
        // The save row appears only while there are changes. The other rows follow the same
        // section flags as the page itself.
        if (this.hasChanges) {
            dialog.addTextRow(R.string.btn_save, R.string.help_network_done);
        }
        dialog.addTextRow(R.string.btn_cancel, R.string.help_network_cancel);
        if (this.showBasicFields) {
            LightingColorFilter iconColor = UiUtils.highlightFilter;
            dialog.addIconRow(R.drawable.icon_name, R.string.help_network_name, iconColor);
            dialog.addIconRow(R.drawable.icon_network, R.string.help_network_icon, iconColor);
            dialog.addIconRow(R.drawable.icon_signal, R.string.help_network_nearby, iconColor);
            dialog.addIconRow(R.drawable.icon_clock, R.string.help_network_timeZone, iconColor);
            dialog.addIconRow(R.drawable.icon_marker, R.string.help_network_location, iconColor);
            dialog.addIconRow(R.drawable.icon_network, R.string.help_network_mode, iconColor);
        }
        if (this.showSecurityFields) {
            LightingColorFilter iconColor = UiUtils.highlightFilter;
            dialog.addIconRow(R.drawable.icon_sharing, R.string.help_network_sharing, iconColor);
            dialog.addIconRow(R.drawable.icon_admin, R.string.help_network_admin, iconColor);
            dialog.addIconRow(R.drawable.icon_email, R.string.help_network_adminEmail, iconColor);
            dialog.addIconRow(R.drawable.icon_password, R.string.help_network_recovery, iconColor);
        }
        dialog.show(Casa.instance.getSupportFragmentManager(), "NetworkPageHelp");
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false for rows that are not keys lets normal long-press handling go on. A key
        // row is highlighted and remembered, so the delete branch of onClick can find its entry.
        if (!(view.getTag() instanceof KeyList.KeyEntry)) {
            return false;
        }
        MenuDialog dialog = MenuDialog.create(Casa.instance);
        dialog.addItem(R.string.btn_delete, this);
        this.selectedEntryView = view;
        view.setSelected(true);
        dialog.show(this, "KeyEntry", view);
        return true;
    }

    public final void openKeyPage(KeyList.KeyEntry keyEntry, boolean passwordRequired) {
        UiUtils.hideKeyboard(this.pageView, Casa.instance, this.parentPopover);
        // The key page gets the working key list itself, so its changes show up here and set
        // modified, which updateNavigation turns into hasChanges. The add button passes a null
        // entry.
        Popover nextPage = Popover.newPopover(KeyPageFragment.class.getName(), this.parentPopover, null, null);
        UI.openPage(nextPage, "KeyPage", true, true);
        KeyPageFragment keyPageFragment = (KeyPageFragment) nextPage;
        keyPageFragment.keyRepository = this.keyList;
        keyPageFragment.keyEntry = keyEntry;
        keyPageFragment.passwordRequired = passwordRequired;
        Log2.debug(this.keyList.toString());
    }

    public void updateButtons() {
        ActionBarHelper bar = getActionBarController();
        if (bar != null) {
            bar.setLeftButton(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, Boolean.TRUE);
        }
        // readAndValidateFields may disable Done itself on a failing field, but the call below
        // always decides the final state. Valid fields enable Done for a new network or any
        // change. Invalid fields still enable it for an existing network with changes: for
        // example, a saved network whose name was cleared.
        boolean isAllValid = readAndValidateFields(false);
        boolean doneEnabled = isAllValid ? this.isNewNetwork || this.hasChanges : !this.isNewNetwork && this.hasChanges;
        setDoneButton(doneEnabled);
    }

    public final void applyFieldsToNetwork() {
        // Writes back only the sections shown, and within them only values that differ, marking
        // the network changed per change.
        if (this.showBasicFields) {
            // An empty name is stored as null.
            this.network.setName(this.networkName.isEmpty() ? null : this.networkName);
            Network2 network2 = this.network;
            BitmapSource2 newIcon = this.networkIcon;
            BitmapSource2 currentIcon = network2.networkImage;
            // On a new icon, the old image is released, the new one is stored, bound to this
            // network and, if it holds a bitmap, reloaded through loadBitmap. It is then added to
            // the network and announced through the domain.
            if (newIcon != currentIcon) {
                if (currentIcon != null) {
                    currentIcon.release();
                }
                network2.networkImage = newIcon;
                if (!(newIcon == null || newIcon.network == network2)) {
                    newIcon.network = network2;
                    if (newIcon.getBitmap() != null) {
                        BitmapSource2 storedIcon = network2.networkImage;
                        storedIcon.setBitmap(storedIcon.loadBitmap());
                    }
                }
                network2.addImage(network2.networkImage, false);
                network2.markChanged();
                network2.domain.dispatch(26, network2);
            }
            if (this.location != null) {
                // coordinates are stored with one decimal
                Network2 network3 = this.network;
                // For example, 48.137 becomes round(481.37) = 481, then 48.1. The network is only
                // touched when the fixed-point forms of old and new values differ.
                double lat = Math.round(this.location.getLatitude() * 10.0d);
                lat /= 10.0d;
                if (UiUtils.toFixedPoint(network3.latitude) != UiUtils.toFixedPoint(lat)) {
                    Log2.debug(network3.name + ": setLatitude to " + lat + " was " + network3.latitude);
                    network3.latitude = lat;
                    network3.markChanged();
                    network3.controller.refresh();
                }
                network3 = this.network;
                double lng = Math.round(this.location.getLongitude() * 10.0d);
                lng /= 10.0d;
                if (UiUtils.toFixedPoint(network3.longitude) != UiUtils.toFixedPoint(lng)) {
                    Log2.debug(network3.name + ": setLongitude to " + lng + " was " + network3.longitude);
                    network3.longitude = lng;
                    network3.markChanged();
                    network3.controller.refresh();
                }
            }
            network2 = this.network;
            TimeZone newTimeZone = this.timeZone;
            TimeZone currentTimeZone = network2.timeZone;
            if (!Objects.equals(newTimeZone, currentTimeZone)) {
                network2.timeZone = newTimeZone;
                network2.markChanged();
                network2.controller.refresh();
            }
            network2 = this.network;
            NetworkMode newNetworkMode = this.networkMode;
            if (newNetworkMode != null) {
                if (newNetworkMode != network2.mode) {
                    network2.mode = newNetworkMode;
                    network2.markChanged();
                }
            }
            network2 = this.network;
            boolean originalShowNearby = this.showNearby;
            // A change to the nearby flag also refreshes the network's nearby cell.
            if (originalShowNearby != network2.nearbyEnabled) {
                network2.nearbyEnabled = originalShowNearby;
                network2.updateNearbyCell(-1, true);
                network2.markChanged();
            }
            // The prototype flag is only written for new networks, matching the toggle being wired
            // only for them.
            if (this.isNewNetwork) {
                this.network.allowPrototypes = this.allowPrototypes;
            }
        }
        if (this.showSecurityFields) {
            this.network.setNetworkType(this.networkType);
            Network2 network2 = this.network;
            // An empty email is stored as null.
            String email = this.email.isEmpty() ? null : this.email;
            String currentEmail = network2.email;
            if (!Objects.equals(email, currentEmail)) {
                network2.email = email;
                network2.markChanged();
            }
            if (this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular) {
                network2 = this.network;
                // Empty password fields become null and are skipped, so clearing a field keeps the
                // stored password.
                String managerPw = this.managerPassword.isEmpty() ? null : this.managerPassword;
                if (managerPw != null && !Objects.equals(managerPw, network2.managerPassword)) {
                    network2.managerPassword = managerPw;
                    network2.markChanged();
                }
                network2 = this.network;
                String guestPw = this.guestPassword.isEmpty() ? null : this.guestPassword;
                if (guestPw != null && !Objects.equals(guestPw, network2.guestPassword)) {
                    network2.guestPassword = guestPw;
                    network2.markChanged();
                }
                // Every type other than protected stores a single space as guest password,
                // overwriting what was written just above.
                if (this.networkType != NetworkType.NetworkTypeProtected) {
                    network2 = this.network;
                    if (!Objects.equals(" ", network2.guestPassword)) {
                        network2.guestPassword = " ";
                        network2.markChanged();
                    }
                }
            }
        }
        if (this.showBasicFields && this.isNewNetwork) {
            // the low byte holds the first channel, the high byte the second
            short backgroundChannel;
            if (this.channel0Picker != null) {
                backgroundChannel = this.network.channels;
                // Keeps the high byte and replaces the low byte with the picker value plus one.
                // For example, value 4 stores channel 5.
                this.network.channels = (short) ((backgroundChannel & 65280) | ((this.channel0Picker.getValue() + 1) & 255));
            }
            if (this.channel1Picker != null) {
                backgroundChannel = this.network.channels;
                // Keeps the low byte and shifts the second channel into the high byte. With
                // channel 5 below and value 9, the result is (10 << 8) | 5 = 2565.
                this.network.channels = (short) ((((this.channel1Picker.getValue() + 1) & 255) << 8) | (backgroundChannel & 255));
            }
        }
    }

    public final void notifyResult(Network2 network2) {
        // A null network reports a cancel: the view is tagged cancel and carries this page's
        // network under R.string.network_closed. Otherwise the view's tag is the saved network
        // itself.
        if (this.resultListener != null) {
            View v = new View(Casa.instance);
            if (network2 == null) {
                v.setTag("cancel");
                v.setTag(R.string.network_closed, this.network);
            } else {
                v.setTag(network2);
            }
            this.resultListener.onClick(v);
        }
    }

    public final void refreshIcon() {
        // Shows the scaled bitmap when the icon has one. Otherwise, including when the icon is
        // null, it shows the placeholder text. Alpha and visibility are both set so either view
        // fully replaces the other.
        Bitmap icon = this.networkIcon != null ? this.networkIcon.getBitmap() : null;
        if (icon != null) {
            Log2.debug(this + " refreshIcon " + icon.getWidth() + " x " + icon.getHeight());
            this.networkIconView.setImageBitmap(UiUtils.scaleBitmap(icon, 300));
            this.networkIconPlaceholder.setAlpha(0.0f);
            this.networkIconPlaceholder.setVisibility(View.GONE);
            this.networkIconView.setVisibility(View.VISIBLE);
            this.networkIconView.setAlpha(1.0f);
            return;
        }
        this.networkIconView.setAlpha(0.0f);
        this.networkIconView.setVisibility(View.GONE);
        this.networkIconPlaceholder.setVisibility(View.VISIBLE);
        this.networkIconPlaceholder.setAlpha(1.0f);
    }

    public void updateTimeZoneText() {
        // Without a zone, the device's default zone is shown. applyFieldsToNetwork would still
        // write the null back.
        if (this.timeZone != null) {
            this.timeZoneText.setText(this.timeZone.getDisplayName());
        } else {
            this.timeZoneText.setText(TimeZone.getDefault().getDisplayName());
        }
    }

    public final void updateLocationText() {
        // Shows one decimal with hemisphere letters: latitude 48.14 and longitude 11.58 read 48.1N
        // 11.6E. The row stays empty when there is no location or either coordinate is exactly
        // zero.
        this.locationText.setText(this.location != null && this.location.getLongitude() != 0.0d && this.location.getLatitude() != 0.0d ? String.format(Locale.US, "%.1f%c %.1f%c", new Object[]{Double.valueOf(this.location.getLatitude()), Character.valueOf(this.location.getLatitude() > 0.0d ? 'N' : 'S'), Double.valueOf(this.location.getLongitude()), Character.valueOf(this.location.getLongitude() > 0.0d ? 'E' : 'W')}) : "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result, such as a cancelled picker, changes nothing and keeps cameraFile. A
        // decoded image becomes a new image of this network and counts as a change.
        Bitmap newIcon = UiUtils.decodeImageResult(Casa.instance, requestCode, R.string.lamp_useCamera, R.string.lamp_useGallery, resultCode, data, this.cameraFile, 200, true);
        if (newIcon != null) {
            this.networkIcon = this.network.newImage();
            this.networkIcon.setBitmap(newIcon);
            refreshIcon();
            this.hasChanges = true;
            updateButtons();
            UiUtils.deleteFile(this.cameraFile);
            this.cameraFile = null;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text;
        // Identifies the edited field by comparing this editable with each field's current
        // Editable instance, then stores its text and refreshes the password meters.
        if (editable == this.nameField.getText()) {
            this.networkName = editable.toString();
            text = this.networkName;
        } else if (editable == this.emailField.getText()) {
            this.email = editable.toString();
            text = this.email;
        } else if (editable == this.guestPasswordField.getText()) {
            this.guestPassword = editable.toString();
            this.guestPasswordStrength.updateStrength(Casa.instance, this.guestPassword);
            text = this.guestPassword;
        } else if (editable == this.managerPasswordField.getText()) {
            this.managerPassword = editable.toString();
            this.managerPasswordStrength.updateStrength(Casa.instance, this.managerPassword);
            text = this.managerPassword;
        } else {
            text = null;
        }
        // Validation here runs without error display. It only enables, disables or clears error
        // marks.
        validateField(text, false);
        // Only edits made while the page is resumed (fragment state 7) count as changes and refresh
        // the buttons.
        boolean pageActive = this.isResumed();
        if (pageActive) {
            this.hasChanges = true;
            updateButtons();
        }
    }

    public final boolean readAndValidateFields(boolean showError) {
        // Reloads all four strings from the widgets. It relies on onPopupLayout having bound them.
        this.networkName = this.nameField.getText().toString();
        this.guestPassword = this.guestPasswordField.getText().toString();
        this.email = this.emailField.getText().toString();
        this.managerPassword = this.managerPasswordField.getText().toString();
        // The && chain stops at the first failing field, in name, guest, email, manager order, so
        // only that field gets an error and focus when showError is set.
        return validateField(this.networkName, showError) && validateField(this.guestPassword, showError) && validateField(this.email, showError) && validateField(this.managerPassword, showError);
    }

    public final boolean validateForSave() {
        if (readAndValidateFields(true)) {
            // Key checks apply only on extended firmware with security fields shown, and they use
            // keyList, which initialize sets for that grade.
            if (this.showSecurityFields && this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended) {
                boolean checkPasswords = false;
                // Passwords are demanded when the network is new or is leaving the private type.
                if (this.isNewNetwork || (this.network.networkType == NetworkType.NetworkTypePrivate && this.networkType != NetworkType.NetworkTypePrivate)) {
                    checkPasswords = true;
                }
                boolean foundAdmin = false;
                for (KeyList.KeyEntry e : (ArrayList<KeyList.KeyEntry>) (ArrayList) this.keyList.getEntries()) {
                    if (e.type == KeyList.KeyType.KeyTypeNetwork) {
                        // The first network key lacking a password opens the key page to ask for
                        // one, and saving stops there. Keys are not checked this way when the
                        // chosen type is private.
                        if (!checkPasswords || UiUtils.hasText(e.password) || this.networkType == NetworkType.NetworkTypePrivate) {
                            if (e.role == AccessRole.RoleAdmin) {
                                foundAdmin = true;
                            }
                        } else {
                            openKeyPage(e, true);
                            return false;
                        }
                    }
                }
                // Every type but private needs at least one network key with the admin role.
                if (!foundAdmin && this.networkType != NetworkType.NetworkTypePrivate) {
                    UiUtils.showAlert(Casa.instance, "AlertNeedAdminKey", R.string.network_needsOneAdminKey, R.string.btn_ok, null, -1, null);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final boolean validateField(String text, boolean showError) {
        // Matches the field by reference: text must be the very String held in one of the four
        // fields, as readAndValidateFields and afterTextChanged pass. Each failure disables Done
        // and, with showError, sets an error on the field and focuses it.
        boolean typeChanged;
        if (!this.isNewNetwork && this.networkType == this.network.networkType) {
            typeChanged = false;
        } else {
            typeChanged = true;
        }
        // No type chosen fails every field, so Done stays off until a type is picked.
        if (this.networkType == NetworkType.NetworkTypeUnknown) {
            Log2.debug(this + "no network type");
            setDoneButton(false);
            return false;
        } else if (text == this.networkName) {
            if (this.showBasicFields && this.networkName.isEmpty()) {
                Log2.debug(this + "no name");
                setDoneButton(false);
                if (showError) {
                    this.nameField.setError(UiUtils.getString(Casa.instance, R.string.placeholder_required));
                    this.nameField.requestFocus();
                }
                return false;
            } else if (UiUtils.containsEmoji(this.networkName)) {
                setDoneButton(false);
                if (showError) {
                    this.nameField.setError(UiUtils.getString(Casa.instance, R.string.emoji_alert_message));
                    this.nameField.requestFocus();
                }
                return false;
            } else {
                this.nameField.setError(null);
                return true;
            }
        } else if (text == this.guestPassword) {
            // The guest password is required only on regular firmware for the protected type, and
            // only when the network is new or its type is changing.
            if (this.showSecurityFields && this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular && typeChanged && this.guestPassword.isEmpty() && this.networkType == NetworkType.NetworkTypeProtected) {
                Log2.debug(this + "no guest pw");
                setDoneButton(false);
                if (showError) {
                    this.guestPasswordField.setError(UiUtils.getString(Casa.instance, R.string.placeholder_requiredPassword));
                    this.guestPasswordField.requestFocus();
                }
                return false;
            } else if (UiUtils.containsEmoji(this.guestPassword)) {
                setDoneButton(false);
                if (showError) {
                    this.guestPasswordField.setError(UiUtils.getString(Casa.instance, R.string.emoji_alert_message));
                    this.guestPasswordField.requestFocus();
                }
                return false;
            } else {
                this.guestPasswordField.setError(null);
                // The strength meter is only enforced for new networks, so existing weak passwords
                // still pass.
                if (this.guestPasswordStrength.isInvalid() && this.isNewNetwork) {
                    setDoneButton(false);
                    if (showError) {
                        this.guestPasswordField.setError(UiUtils.getString(Casa.instance, R.string.msg_password_too_weak));
                        this.guestPasswordField.requestFocus();
                    }
                    return false;
                }
                this.guestPasswordField.setError(null);
                return true;
            }
        } else if (text == this.email) {
            // Email is required whenever security fields are shown, except for the private type.
            if (this.showSecurityFields && this.email.isEmpty() && this.networkType != NetworkType.NetworkTypePrivate) {
                Log2.debug(this + "no email");
                setDoneButton(false);
                if (showError) {
                    this.emailField.setError(UiUtils.getString(Casa.instance, R.string.placeholder_requiredEmail));
                    this.emailField.requestFocus();
                }
                return false;
            } else if (UiUtils.containsEmoji(this.email)) {
                setDoneButton(false);
                if (showError) {
                    this.emailField.setError(UiUtils.getString(Casa.instance, R.string.emoji_alert_message));
                    this.emailField.requestFocus();
                }
                return false;
            } else {
                this.emailField.setError(null);
                return true;
            }
        } else if (text != this.managerPassword) {
            return false;
        } else {
            // The manager password is required on regular firmware for every type but private,
            // when the network is new or its type is changing.
            if (this.showSecurityFields && this.firmwareGrade == FirmwareGrade.FirmwareGradeRegular && typeChanged && this.managerPassword.isEmpty() && this.networkType != NetworkType.NetworkTypePrivate) {
                Log2.debug(this + "no managerpw");
                setDoneButton(false);
                if (showError) {
                    this.managerPasswordField.setError(UiUtils.getString(Casa.instance, R.string.msg_enterAdminCredentials));
                    this.managerPasswordField.requestFocus();
                }
                return false;
            } else if (UiUtils.containsEmoji(this.managerPassword)) {
                setDoneButton(false);
                if (showError) {
                    this.managerPasswordField.setError(UiUtils.getString(Casa.instance, R.string.emoji_alert_message));
                    this.managerPasswordField.requestFocus();
                }
                return false;
            } else {
                this.managerPasswordField.setError(null);
                if (this.managerPasswordStrength.isInvalid() && this.isNewNetwork) {
                    setDoneButton(false);
                    if (showError) {
                        this.managerPasswordField.setError(UiUtils.getString(Casa.instance, R.string.msg_password_too_weak));
                        this.managerPasswordField.requestFocus();
                    }
                    return false;
                }
                return true;
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        Log2.debug(this + "textView=" + textView + " i=" + i + " keyEvent=" + keyEvent);
        // Action 6 is the keyboard's Done action, which validates with errors shown. Returning
        // false leaves the default editor handling in place.
        if (i == 6) {
            readAndValidateFields(true);
        }
        return false;
    }

    public final void setDoneButton(boolean enabled) {
        ActionBarHelper bar = getActionBarController();
        // The right bar button is always Done tagged save, so onClick routes it to the save
        // branch.
        if (bar != null) {
            String done = UiUtils.getString(Casa.instance, R.string.btn_done);
            bar.setRightButton(done, "save", null, this, enabled);
        }
    }

    public final void onNetworkCreated() {
        // Only a new network in mode 1 announces the creation: as an alert with the vendor
        // feature, otherwise as a short toast. Every path closes the page and reports the network.
        if (this.mode == 1 && this.isNewNetwork) {
            if (Casa.instance.domain.hasFeature(Profile.Vendor.SkyLux)) {
                UiUtils.showAlert(Casa.instance, "NetworkCreated", R.string.network_created, R.string.btn_ok, null, -1, null);
            } else {
                Toast.makeText(Casa.instance, R.string.network_created, 0).show();
            }
        }
        UiUtils.closePage(Casa.instance, this.parentPopover, this);
        notifyResult(this.network);
    }

    public final void zoomToUserLocation() {
        // Enabling the my-location layer throws without location permission. The failure is only
        // logged, and the code below still runs.
        try {
            GoogleMap googleMap = this.map;
            googleMap.setMyLocationEnabled(true);
        } catch (Exception e) {
            Log2.error(this + " zoomToUserLocation failed " + e, e);
        }
        GoogleMap googleMap = this.map;
        UiSettings uiSettings;
        // The built-in locate button is hidden, and taps on the map now pick the location through
        // onMapClick.
        uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        this.map.setOnMapClickListener(this);
    }

    /**
     * A private type whose network has a networkId and was not private before asks for confirmation
     * first. Otherwise the fields are applied and the keys committed right away.
     */
    public final void saveNetwork() {
        if (this.networkType == NetworkType.NetworkTypePrivate) {
            if (this.network.networkId != null && this.network.networkType != NetworkType.NetworkTypePrivate) {
                UiUtils.showAlert(Casa.instance, "removeNetworkFromCloud", this.networkName, UiUtils.getString(Casa.instance, R.string.network_willBeRemovedFromCloud), R.string.btn_ok, new RemoveNetworkListener(this), R.string.btn_cancel, null);
            } else {
                applyFieldsToNetwork();
                if (this.keyList != null) {
                    this.keyList.commit();
                }
                onNetworkCreated();
            }
        } else {
            // Mode 2 commits the keys at once and sends none. Other modes send the key list only
            // when it has been modified.
            KeyList currentKeys;
            if (this.mode == 2) {
                if (this.keyList != null) {
                    this.keyList.commit();
                }
                currentKeys = null;
            } else {
                currentKeys = (this.keyList == null || !this.keyList.modified) ? null : this.keyList;
            }
            String adminPassword;
            // Regular firmware sends the manager password. Extended firmware sends the admin key's
            // password, or an empty string when no modified key list is sent or it has no admin
            // key.
            if (this.network.grade == FirmwareGrade.FirmwareGradeRegular) {
                adminPassword = this.managerPassword;
            } else {
                KeyList.KeyEntry adminKey = null;
                if (currentKeys != null) {
                    adminKey = currentKeys.getAdminKey();
                }
                adminPassword = adminKey != null ? adminKey.password : "";
            }
            // The updater gets the network, the key list or null, and callbacks holding this page
            // and the admin password. The connection check starts the update.
            NetworkUpdater controller = new NetworkUpdater(this.network, new GatewayRefreshCallback(this), currentKeys, new DeleteConfirmCallback(this, adminPassword));
            controller.getConnection().checkConnection(new CloudSyncListener(controller));
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        if (this.location != null) {
            updateMapLocation(this.location, true);
        } else {
            zoomToUserLocation();
        }
    }

    /**
     * While no location is set, zoomToUserLocation listens for a tap on the map: the tapped point
     * becomes the location, and Done confirms it.
     */
    @Override
    public void onMapClick(LatLng point) {
        Location picked = new Location("map");
        picked.setLatitude(point.latitude);
        picked.setLongitude(point.longitude);
        updateMapLocation(picked, false);
    }

    public final void updateMapLocation(Location locationToShow, boolean applyButtons) {
        GoogleMap googleMap = this.map;
        // Does nothing before the map is ready. A saved location (applyButtons true) gets a
        // draggable marker; a tapped one clears the map first. Either way the camera centres at
        // zoom 14 and tap picking stops, and after a tap Done is enabled with the done tag.
        if (googleMap != null) {
            this.location = locationToShow;
            if (applyButtons) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.draggable(true);
                markerOptions.position(new LatLng(this.location.getLatitude(), this.location.getLongitude()));
                markerOptions.title(UiUtils.getString(Casa.instance, R.string.network_location));
                googleMap.addMarker(markerOptions);
                GoogleMap listenerMap = this.map;
                GoogleMap.OnMarkerDragListener mapListener = new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                    }
                };
                listenerMap.setOnMarkerDragListener(mapListener);
            } else {
                googleMap.clear();
            }
            LatLng latLng = new LatLng(this.location.getLatitude(), this.location.getLongitude());
            Preconditions.checkNotNull(latLng, "location must not be null.");
            CameraPosition cameraPosition = new CameraPosition(latLng, 14.0f, 0.0f, 0.0f);
            GoogleMap cameraMap = this.map;
            CameraUpdate newCameraPosition;
            newCameraPosition = CameraUpdateFactory.newCameraPosition(cameraPosition);
            cameraMap.moveCamera(newCameraPosition);
            this.map.setOnMapClickListener(null);
            if (!applyButtons) {
                ActionBarHelper bar = getActionBarController();
                if (bar != null) {
                    String done = UiUtils.getString(Casa.instance, R.string.btn_done_android);
                    bar.setRightButton(done, "done", null, this, Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public boolean updateNavigation(boolean show) {
        // Sets the title and Cancel only when the base class accepts the navigation update.
        if (!super.updateNavigation(show)) {
            return false;
        }
        ActionBarHelper bar = getActionBarController();
        if (bar != null) {
            bar.setTitle(this.isNewNetwork ? R.string.network_addTitle : R.string.tab_settings_title);
            bar.setLeftButton(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, Boolean.TRUE);
        }
        // Key changes made elsewhere, such as on the key page that shares keyList, show up here as
        // modified and count as page changes.
        if (this.firmwareGrade == FirmwareGrade.FirmwareGradeExtended && this.keyList != null && this.keyList.modified) {
            this.hasChanges = true;
        }
        updateButtons();
        return true;
    }
}

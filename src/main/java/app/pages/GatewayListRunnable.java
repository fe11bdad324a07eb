/*
 * Rebuilds the gateway list shown by a GatewayListFragment2 from the fragment's state. In the
 * first page state it builds a cloud section: a header, a gateway page row whose subtitle depends
 * on the fragment's last count, and a footer. If the domain has gateway units, it then adds a
 * controller section with one GatewayItem per device and another footer, and hands the whole list
 * to the adapter. In the second state the adapter gets a single progress item; other states leave
 * it untouched.
 */
package app.pages;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.reboot.schedule.PageItem;
import app.reboot.schedule.GatewayItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;
import app.ui.list.ListItem;
import app.recycler.adapter.BaseRendererAdapter;

import app.util.UiUtils;
import app.util.mapper.ParameterKindMapper;
import app.control.FixtureType;
import app.control.Unit;
import app.core.bluetooth.Device;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

public final class GatewayListRunnable implements Runnable
{
    public final GatewayListFragment2 fragment;

    public GatewayListRunnable(GatewayListFragment2 fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        GatewayListFragment2 fragment = this.fragment;

        switch(ParameterKindMapper.ordinal(fragment.pageIndex))
        {
            case 0:
                BaseRendererAdapter adapter = fragment.gatewayAdapter;
                LinkedList list = new LinkedList();

                String d = null;
                // Picks the row's subtitle: 1 names the domain's gateway, 2 and 3 describe the
                // gateway type, and any other value gives the disabled text.
                switch (ParameterKindMapper.ordinal(fragment.lastCount))
                {
                    case 1:
                        d = UiUtils.formatString(Casa.instance, R.string.gateway_enabledOnOtherDevice, fragment.domain.gatewayName);
                        break;
                    case 2:
                        d = UiUtils.getString(Casa.instance, R.string.gateway_type_this_device);
                        break;
                    case 3:
                        d = UiUtils.getString(Casa.instance, R.string.gateway_type_veldenia_device);
                        break;
                    default:
                        d = UiUtils.getString(Casa.instance, R.string.gateway_type_disabled);
                }
                // Header and footer ids are the list size at insertion plus 100000. For example,
                // the cloud header gets 100000, the footer after the page row 100002, and the
                // controller header 100003.
                int i2 = list.size();
                list.add(new ListItem(i2 + 100000, UiUtils.getString(Casa.instance, R.string.more_gateway_cloud)));

                UI ui = Casa.instance.ui;
                String title = UiUtils.getString(Casa.instance, R.string.more_gateway);
                // Passed to PageItem as its allowed flag, taken from whether the UI uses the
                // dimmer layout.
                boolean gatewayAllowed = Casa.instance.ui.usesDimmerLayout();
                list.add(new PageItem(ui, R.drawable.icon_gateway, title, d, gatewayAllowed, true, new ClickHandler(fragment)));
                i2 = list.size();

                list.add(new SectionFooter(i2 + 100000, UiUtils.getString(Casa.instance, R.string.more_gateway_cloud_info)));
                List<Unit> controllers = fragment.domain.getUnitsOfType(FixtureType.FixtureTypeGateway);
                if (!controllers.isEmpty())
                {
                    i2 = list.size();
                    list.add(new ListItem(i2 + 100000, UiUtils.getString(Casa.instance, R.string.more_gateway_controller)));
                    // Null units are dropped, and each remaining unit yields a device through
                    // getOrCreateDevice.
                    List<Device> devices = FluentIterable.from(controllers).filter((Predicate<Unit>) NotNullPredicate.INSTANCE).transform(Unit::getOrCreateDevice).toList();
                    for (Iterator iterator = devices.iterator(); iterator.hasNext();)
                    {
                        // Each item gets its own new listeners, which hold the fragment.
                        GatewayItem item = new GatewayItem(Casa.instance, (Device) iterator.next(), new RoleManagerClickListener(fragment), new GatewayListAction(fragment));
                        list.add(item);
                    }
                    i2 = list.size();

                    list.add(new SectionFooter(i2 + 100000, UiUtils.getString(Casa.instance, R.string.more_gateway_control_info)));
                }
                adapter.setItems(list);
                break;
            case 1:
                fragment.gatewayAdapter.setItems(Collections.singletonList(new ProgressItem()));
                break;
        }
    }
}

package app.pages;

public class DeviceFoundPage extends BaseFragment
{
}

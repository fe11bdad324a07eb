package app.pages;

public class SettingsPage extends BaseFragment
{
}

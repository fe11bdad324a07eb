package app.pages;

public class AboutPage extends BaseFragment
{
}

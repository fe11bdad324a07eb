package app.pages;

public class FullScreenPage extends BaseFragment
{
}

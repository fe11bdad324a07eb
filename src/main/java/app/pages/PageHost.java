package app.pages;

public class PageHost extends BaseFragment
{
}

package app.pages;

public class ListPage extends BaseFragment
{
}

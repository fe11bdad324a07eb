package app.pages;

public class ZoneRow extends BaseFragment
{
}

package app.pages;

public class DelayedTarget
{
}

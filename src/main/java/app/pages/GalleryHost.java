package app.pages;

public class GalleryHost extends BaseFragment
{
}

/*
 * Builds fixed file URIs for PNG icons in the meta_asset icon folder, one static constant per icon
 * name, each resolved through assetUrl when the class loads.
 */
package cn.zalnevik.constant;

/**
 * Meta资源下的图标地址
 */
public class IconUrls {
    
    public static final String adIcon = assetUrl("ad");
    public static final String historyIcon = assetUrl("history");
    public static final String bookmarkIcon = assetUrl("bookmark");
    public static final String folderIcon = assetUrl("folder");
    public static final String pageIcon = assetUrl("page");
    public static final String pictureIcon = assetUrl("picture");
    public static final String downloadIcon = assetUrl("download");
    public static final String videoIcon = assetUrl("video");
    public static final String audioIcon = assetUrl("audio");
    public static final String addIcon = assetUrl("add");
    
    private static String assetUrl(String fileName) {
        return String.format("file:///meta_asset/icon/%s.png", fileName);
    }

}

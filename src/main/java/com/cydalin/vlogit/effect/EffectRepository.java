/*
 * Builds the grouped item lists for three pickers (styles, stickers and filters), each as a list
 * of EffectGroup. Each loader first assembles a built-in preset group from local data: fixed names
 * and drawables, files in storage directories, or StickerFragment2. It then asks
 * ClipResourceManager for fetched resources of the matching type and adds one group per resource.
 * Only in the success callback is a "more" entry appended to the last group and the whole list
 * passed to LoadCallback.onLoaded. A failed fetch passes only the exception message to onError.
 * The single instance keeps no state between calls.
 */
package com.cydalin.vlogit.effect;

import android.content.Context;

import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.business.clipresource.bean.ResourceProfile;
import com.cydalin.common.permissions.ResultCallback;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.album.StickerFragment2;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.effect.group.EffectGroup;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import app.clip.resmgr.ClipResourceManager;

/**
 * 效果资源库，效果资源加载类
 */
public class EffectRepository {

    /**
     * onLoaded receives the preset group first, then one group per fetched resource, in the order
     * the manager returned them.
     */
    public interface LoadCallback{
        void onLoaded(List<EffectGroup> groups);
        void onError(String error);
    }

    /**
     * 单例操作的静态内部类
     */
    private static class SingletonHolder {
        /**
         * The holder class is initialized, and the instance created, on the first getInstance
         * call.
         */
        private static final EffectRepository INSTANCE = new EffectRepository();
    }

    /**
     * 获取唯一实例的静态方法
     */
    public static EffectRepository getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private EffectRepository() {
    }

    /**
     * 加载所有观赏效果
     */
    public void loadStyles(final Context context, final LoadCallback loadCallback) {
        // Final so the fetch callback can append the fetched groups to the same list.
        final List<EffectGroup> tabs = new ArrayList<>();
        String captionDef = context.getString(R.string.none_text);
        // Index 0 is the localized "none" entry and the rest are built-in caption names. Each of
        // these names is used to build its .xml config path and .png icon path.
        String[] captionTitles = {
                captionDef,
                "ArtDeco",
                "BlueHaze",
                "ColorSlide",
                "EDM",
                "Glitchy",
                "Ink2",
                "Scrapbook",
                "ShopSign",
                "StarBadge",
        };

        // Names are appended straight to this string with no separator, as are the later directory
        // strings.
        String captionPath = StorageUtils.getNamedDirectory("Resource", "caption");

        List<TextStyle> captions = new ArrayList<>();
        for (int i = 0; i < captionTitles.length; i++) {
            TextStyle caption = new TextStyle();
            caption.setName(captionTitles[i]);
            // The "none" entry gets no config or icon path; its drawable id is stored through
            // setSize.
            if (i != 0) {
                caption.setSubtitle(captionPath + captionTitles[i] + ".xml");
                caption.setPath(captionPath + captionTitles[i] + ".png");
            } else {
                caption.setSize(R.drawable.none_bg);
            }
            captions.add(caption);
        }

        String openerPath = StorageUtils.getNamedDirectory("Resource", "titleOpener");
        File openerFile = new File(openerPath);
        // File.list returns null when the directory is missing or unreadable, which the null check
        // below handles.
        String[] names = openerFile.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".flv");
            }
        });

        if (null != names) {
            for (int i = 0; i < names.length; i++) {
                // Strips the extension: "Intro.flv" becomes "Intro", with config "Intro.xml" and
                // icon "IntroStyle.png", and the icon is set only if that file exists.
                String name = names[i].substring(0, names[i].lastIndexOf("."));
                String imagePath = openerPath + name + "Style.png";
                TextStyle item = new TextStyle();
                item.setName(name);
                item.setSubtitle(openerPath + name + ".xml");
                if (new File(imagePath).exists()) {
                    item.setPath(imagePath);
                }
                captions.add(item);
            }
        }

        final TextStyle moreItem = createMoreItem(context);
        // Same scan as above, but icons here are the bare name plus ".png".
        String webTitlePath = StorageUtils.getNamedDirectory("Web", "opener");
        File file = new File(webTitlePath);
        names = file.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".flv");
            }
        });
        if (null != names) {
            for (int i = 0; i < names.length; i++) {
                String name = names[i].substring(0, names[i].lastIndexOf("."));
                TextStyle item = new TextStyle();
                item.setName(name);
                item.setSubtitle(webTitlePath + name + ".xml");

                File webFile = new File(webTitlePath + name + ".png");
                if (webFile.exists()) {
                    item.setPath(webFile.getPath());
                }

                captions.add(item);
            }
        }

        // 内置效果
        String presetName = context.getString(R.string.preset);
        // Added first, so the preset group is always tab 0.
        EffectGroup buildIn = new EffectGroup(presetName);
        buildIn.setItems(captions);
        tabs.add(buildIn);

        // Each fetched style item gets kind 2, its config and icon paths joined to the resource
        // source, and is enabled only when its usedCount is 0.
        ClipResourceManager.getInstance().fetchResources(ResourceType.fromLabel("style"), new ResultCallback<List<ClipResource>>() {

            @Override
            public void onSuccess(List<ClipResource> resources) {
                for (ClipResource res: resources) {
                    EffectGroup tab = new EffectGroup(res.getName());
                    List<TextStyle> items = new ArrayList<>();
                    ResourceProfile profile = res.getProfile();
                    for (ResourceProfile.Item it: profile.items) {
                        TextStyle item = new TextStyle();
                        item.setKind(2);
                        item.setName(it.name);
                        item.setSubtitle(res.getSource() + File.separator + it.cfg);
                        item.setPath(res.getSource() + File.separator + it.icon);
                        item.setEnabled(it.usedCount == 0);
                        item.setResource(res);
                        items.add(item);
                    }

                    tab.setItems(items);
                    tabs.add(tab);
                }

                // The list always holds at least the preset group, so there is always a last
                // group. The "more" entry lands in the preset group when nothing was fetched.
                EffectGroup lastGroup = tabs.get(tabs.size() - 1);
                lastGroup.getItems().add(moreItem);
                if (null != loadCallback) {
                    loadCallback.onLoaded(tabs);
                }
            }

            @Override
            public void onError(Exception e) {
                if (null != loadCallback) {
                    // Only the message is passed on; the presenter turns any error into an empty
                    // group list.
                    loadCallback.onError(e.getMessage());
                }
            }
        });
    }

    /**
     * 加载所有观赏效果
     */
    public void loadStickers(Context context, final LoadCallback loadCallback) {
        // Same flow as loadStyles, but the preset items come from StickerFragment2 and fetched
        // items take their resource file from the profile item's res field.
        final List<EffectGroup> tabs = new ArrayList<>();

        String presetName = context.getString(R.string.preset);
        EffectGroup buildIn = new EffectGroup(presetName);
        buildIn.setItems(StickerFragment2.loadStickers());
        tabs.add(buildIn);
        final TextStyle moreItem = createMoreItem(context);

        ClipResourceManager.getInstance().fetchResources(ResourceType.StickerResource, new ResultCallback<List<ClipResource>>() {

            @Override
            public void onSuccess(List<ClipResource> resources) {
                for (ClipResource res: resources) {
                    EffectGroup tab = new EffectGroup(res.getName());
                    List<TextStyle> items = new ArrayList<>();
                    ResourceProfile profile = res.getProfile();
                    for (ResourceProfile.Item it: profile.items) {
                        TextStyle item = new TextStyle();
                        item.setKind(2);
                        item.setName(it.name);
                        item.setSubtitle(res.getSource() + File.separator + it.res);
                        item.setPath(res.getSource() + File.separator + it.icon);
                        item.setEnabled(it.usedCount == 0);
                        item.setResource(res);

                        items.add(item);
                    }

                    tab.setItems(items);
                    tabs.add(tab);
                }

                EffectGroup lastGroup = tabs.get(tabs.size() - 1);
                // When no resources were fetched, this appends to the list returned by
                // StickerFragment2.loadStickers.
                lastGroup.getItems().add(moreItem);
                if (null != loadCallback) {
                    loadCallback.onLoaded(tabs);
                }
            }

            @Override
            public void onError(Exception e) {
                if (null != loadCallback) {
                    loadCallback.onError(e.getMessage());
                }
            }
        });
    }

    /**
     * 加载所有视频滤镜
     */
    public void loadFilters(Context context, final LoadCallback loadCallback) {
        // Builds a preset filter group from a fixed table, adds the fetched filter resources, and
        // ends with the "more" entry; every filter item has kind 5.
        final List<EffectGroup> tabs = new ArrayList<>();
        List<TextStyle> fogs = new ArrayList<>();
        String filterNames[] = {
                context.getString(R.string.none_filter),
                "ScaryTV",
                "Glitchy",
                "Mirror",
                "F1",
                "F2",
                "F3",
                "F4",
                "F5",
                "F6",
                "F7",
                "F8",
                "F9",
                "F10",
                "F11",
                "F12",
                "F13",
                "F14",
                "F15"
        };

        // Paired with filterNames by index, so both arrays must keep the same length and order.
        int[] icons = {
            R.drawable.none_bg,
            R.drawable.f_scarytv,
            R.drawable.f_glitchy,
            R.drawable.f_mirror,
            R.drawable.f1,
            R.drawable.f2,
            R.drawable.f3,
            R.drawable.f4,
            R.drawable.f5,
            R.drawable.f6,
            R.drawable.f7,
            R.drawable.f8,
            R.drawable.f9,
            R.drawable.f10,
            R.drawable.f11,
            R.drawable.f12,
            R.drawable.f13,
            R.drawable.f14,
            R.drawable.f15
        };

        for (int i = 0; i < filterNames.length; i++) {
            TextStyle fog = new TextStyle();
            fog.setKind(5);
            fog.setName(filterNames[i]);
            // Index 0, the "none" filter, gets no subtitle. The three named effects use their own
            // name as the subtitle, and the rest point to a file in the filter directory, for
            // example "F3" becomes that directory plus "F3.png.fog".
            if (i != 0) {
                if ("ScaryTV".equals(filterNames[i])) {
                    fog.setSubtitle("ScaryTV");
                } else if ("Glitchy".equals(filterNames[i])) {
                    fog.setSubtitle("Glitchy");
                } else if ("Mirror".equals(filterNames[i])) {
                    fog.setSubtitle("Mirror");
                } else {
                    fog.setSubtitle(StorageUtils.getNamedDirectory("Resource", "filter") + filterNames[i] + ".png.fog");
                }
            }
            // Every preset filter stores its drawable id through setSize.
            fog.setSize(icons[i]);
            fogs.add(fog);
        }

        final TextStyle moreItem = createMoreItem(context);
        String presetName = context.getString(R.string.preset);
        EffectGroup buildIn = new EffectGroup(presetName);
        buildIn.setItems(fogs);
        tabs.add(buildIn);

        ClipResourceManager.getInstance().fetchResources(ResourceType.FilterResource, new ResultCallback<List<ClipResource>>() {

            @Override
            public void onSuccess(List<ClipResource> resources) {
                for (ClipResource res: resources) {
                    EffectGroup tab = new EffectGroup(res.getName());
                    List<TextStyle> items = new ArrayList<>();
                    ResourceProfile profile = res.getProfile();
                    for (ResourceProfile.Item it: profile.items) {
                        TextStyle item = new TextStyle();
                        item.setKind(5);
                        item.setName(it.name);
                        // Fetched filters take their shader file from the profile item's sh field.
                        item.setSubtitle(res.getSource() + File.separator + it.sh);
                        item.setPath(res.getSource() + File.separator + it.icon);
                        item.setEnabled(it.usedCount == 0);
                        item.setResource(res);
                        items.add(item);
                    }

                    tab.setItems(items);
                    tabs.add(tab);
                }

                EffectGroup lastGroup = tabs.get(tabs.size() - 1);
                lastGroup.getItems().add(moreItem);
                if (null != loadCallback) {
                    loadCallback.onLoaded(tabs);
                }
            }

            @Override
            public void onError(Exception e) {
                if (null != loadCallback) {
                    loadCallback.onError(e.getMessage());
                }
            }
        });
    }

    /**
     * Created before each fetch and captured by its callback. It has a null subtitle, the buy_more
     * drawable id stored through setSize, and the localized "more" name.
     */
    private static TextStyle createMoreItem(Context context) {
        TextStyle moreItem = new TextStyle();
        moreItem.setName(context.getString(R.string.more));
        moreItem.setSubtitle(null);
        moreItem.setSize(R.drawable.buy_more);
        return moreItem;
    }


}

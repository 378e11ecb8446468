/*
 * Fetches a remote catalogue of clip resources over synchronous HTTP GET requests and maps the
 * JSON replies into ClipResource objects. Each fetch method builds a URL with UrlBuilder, runs it
 * on the shared OkHttp client, reads the whole body as a string, logs it and hands it to a bean's
 * fromJson. A private mapper then turns the bean into resources. The response is closed in a
 * finally block on every path. The only state shared between calls is the client, so requests
 * carry no ordering requirement.
 */
package app.clip.resmgr;

import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.PermissionState;
import com.cydalin.business.clipresource.api.ResourcePreview;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.business.clipresource.bean.AllResourceVersionInfo;
import com.cydalin.business.clipresource.bean.FeaturedList;
import com.cydalin.business.clipresource.bean.ResourceDetail;
import com.cydalin.business.clipresource.bean.ResourceInfo;
import com.cydalin.business.clipresource.bean.ResourceList;
import com.cydalin.business.clipresource.bean.ResourceVersion;
import com.cydalin.common.log.LogManager;
import com.cydalin.common.permissions.StreamCloser;

import app.network.HttpClientHolder;
import app.network.UrlBuilder;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class VlogitRepository {

  /**
   * Obtained once in the constructor and reused for every request, so all calls share its
   * connection pool and settings.
   */
  private final OkHttpClient httpClient;

  VlogitRepository() {
    httpClient = HttpClientHolder.getClient();
  }

  /**
   * Network failures come out as IOException, which the caller catches to fall back to the
   * cached resources.
   */
  @SneakyThrows
  List<ResourceVersion> fetchVersions() throws IOException {
    HttpUrl url = UrlBuilder
        .buildUrl("https://api.example/public/index.php", "_url", "/vlogit/vlogitVersion");
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.get();
    Request req = builder.build();

    Response resp = null;
    try {
      // execute() blocks the calling thread until the reply arrives or an IOException is thrown.
      resp = httpClient.newCall(req).execute();
      ResponseBody body = resp.body();
      if (body == null) {
        throw new IOException("req version failed");
      }
      // string() reads the entire body into memory, and an OkHttp body can only be consumed once.
      String str = body.string();
      LogManager.debug("Http-Res", "req versions: " + str);

      AllResourceVersionInfo allVersion = new AllResourceVersionInfo();
      allVersion.fromJson(str);
      List<ResourceVersion> versionList = allVersion.allResourceVersions;
      // A missing or empty version list is thrown as an IllegalArgumentException, so this method
      // never returns an empty list.
      if (versionList == null || versionList.isEmpty()) {
        throw new IllegalArgumentException("Server returns empty");
      }
      return versionList;
    } finally {
      // Runs on success and on every throw, releasing the connection even when parsing fails.
      StreamCloser.closeQuietly(resp);
    }
  }

  @SneakyThrows
  List<ClipResource> fetchFeatured(int currentPage, int pageSize) {
    HttpUrl url = UrlBuilder
        .buildUrl("https://api.example/public/index.php", "_url", "/vlogit/vlogitList", "type", "featured");
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.get();
    Request req = builder.build();

    Response resp = null;
    try {
      resp = httpClient.newCall(req).execute();
      ResponseBody body = resp.body();
      if (body == null) {
        throw new IOException("req featured failed");
      }
      String str = body.string();
      LogManager.debug("Http-Res", "req featured res: " + str);
      // fromJson's return value is cast to FeaturedList, so the parse result must be that type.
      return parseFeatured((FeaturedList) new FeaturedList().fromJson(str));

    } finally {
      StreamCloser.closeQuietly(resp);
    }
  }

  /**
   * A null bean or list gives an empty list. Entries are skipped when relate is null, the type
   * label is not recognised, or toResource rejects the state. The order counter advances only for
   * kept entries: with three entries where the middle one is skipped, the flags become 1 and 2.
   */
  private List<ClipResource> parseFeatured(FeaturedList featuredList) {
    if (featuredList == null || featuredList.list == null) {
      return new ArrayList<>(0);
    }
    List<ClipResource> resourceList = new ArrayList<>(featuredList.list.size());
    int order = 1;
    for (FeaturedList.FeaturedInfo fi : featuredList.list) {
      ResourceInfo info = fi.relate;
      // Each featured entry carries its own type label, so one featured page can mix resource
      // types.
      ResourceType type = ResourceType.fromLabel(fi.type);
      if (info == null || type == null) {
        continue;
      }
      ClipResource resource = toResource(info, type);
      if (resource == null) {
        continue;
      }
      resource.setFlags(order);
      order++;
      resourceList.add(resource);
    }
    return resourceList;
  }

  /**
   * Returns null when the state maps to UnknownPermission; both list parsers treat null as a
   * signal to drop the entry.
   */
  private ClipResource toResource(ResourceInfo info, ResourceType type) {
    PermissionState state = PermissionState.fromState(info.state);
    if (PermissionState.UnknownPermission.equals(state)) {
      return null;
    }

    // The key combines type and id, so the same id under two types yields two distinct keys.
    String key = ClipResource.buildKey(type, info.id);
    ClipResource resource = new ClipResource(key, info.id, type);
    resource.setName(info.name);

    resource.setLabel(info.picture);
    resource.setRemoteUrl(info.download_url);
    resource.setCoverPath(info.MD5);
    resource.setDuration(info.update_version);

    resource.setPermission(state);
    resource.setHash(info.item_id);
    return resource;
  }

  ClipResource fetchDetail(ResourceType type, String id) throws IOException {
    HttpUrl url = UrlBuilder
        .buildUrl("https://api.example/public/index.php", "_url", "/vlogit/vlogitResource", "type", type.label, "id", id);
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.get();
    Request req = builder.build();

    Response resp = null;
    try {
      resp = httpClient.newCall(req).execute();
      ResponseBody body = resp.body();
      if (body == null) {
        throw new IOException("req detail failed");
      }
      String str = body.string();
      LogManager.debug("Http-Res", "req detail res: " + str);
      return toDetailResource(type, id, (ResourceDetail) new ResourceDetail().fromJson(str));
    } finally {
      StreamCloser.closeQuietly(resp);
    }
  }

  /**
   * Unlike toResource, an unknown state throws instead of returning null, because there is no list
   * here to drop the entry from. The fields set before the check are discarded when it throws.
   */
  private ClipResource toDetailResource(ResourceType type, String id, ResourceDetail detail) {
    String key = ClipResource.buildKey(type, id);
    ClipResource resource = new ClipResource(key, id, type);
    resource.setLabel(detail.picture);
    resource.setRemoteUrl(detail.download_url);
    resource.setCoverPath(detail.MD5);
    resource.setDuration(detail.update_version);
    resource.setHash(detail.item_id);

    PermissionState state = PermissionState.fromState(detail.state);
    if (PermissionState.UnknownPermission.equals(state)) {
      throw new IllegalArgumentException("Server return invalid state: " + detail.state);
    }
    resource.setPermission(state);
    resource.setThumbPath(detail.name);
    resource.setSourcePath(detail.descript);
    resource.setTargetPath(detail.detail_descript);
    // The preview list is never null; it is empty when the detail has no list.
    List<ResourcePreview> previewList = new ArrayList<>();
    if (detail.list != null) {
      for(ResourceDetail.Preview dp : detail.list) {
        previewList.add(new ResourcePreview(dp.title, dp.detail_url, dp.detail_type));
      }
    }
    resource.setPreviews(previewList);
    return resource;
  }

  @SneakyThrows
  List<ClipResource> fetchResourceList(ResourceType type, int currentPage, int pageSize) {
    // Checked before building the URL because type.label is read there.
    if (type == null) {
      throw new IllegalArgumentException("Invalid parameter type");
    }
    HttpUrl url = UrlBuilder
        .buildUrl("https://api.example/public/index.php", "_url", "/vlogit/vlogitList", "type", type.label);
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.get();
    Request req = builder.build();

    Response resp = null;
    try {
      resp = httpClient.newCall(req).execute();
      ResponseBody body = resp.body();
      if (body == null) {
        throw new IOException("req resource " + type + " failed");
      }
      String str = body.string();
      LogManager.debug("Http-Res", "req[" + type.label + "] res: " + str);
      return parseResourceList((ResourceList) new ResourceList().fromJson(str), type);

    } finally {
      StreamCloser.closeQuietly(resp);
    }
  }

  /**
   * Every entry is given the caller's type rather than a per-entry type. The position is written
   * with setSortOrder, whereas the featured path writes it with setFlags. As with featured
   * entries, only kept entries advance the counter, which starts at 1.
   */
  private List<ClipResource> parseResourceList(ResourceList list, ResourceType type) {
    if (list == null || list.list == null) {
      return new ArrayList<>(0);
    }
    List<ClipResource> resourceList = new ArrayList<>(list.list.size());
    int order = 1;
    for(ResourceInfo info : list.list) {
      ClipResource resource = toResource(info, type);
      if (resource == null) {
        continue;
      }
      resource.setSortOrder(order);
      order++;
      resourceList.add(resource);
    }
    return resourceList;
  }
}

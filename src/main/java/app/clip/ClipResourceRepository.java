/*
 * Stores and loads ClipResource objects through a greenDAO DAO taken from the shared
 * DatabaseHelper session. Each write converts resources with toEntity, which serializes previews
 * and profile to JSON with Gson. Reads go through queryResources, which pages rows and rebuilds
 * resources with toApiResource. Both converters use the same positional field mapping, so they
 * must change together.
 */
package app.clip;

import app.init.DatabaseHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.PermissionState;
import com.cydalin.business.clipresource.api.ResourcePreview;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.business.clipresource.bean.ResourceProfile;
import com.cydalin.vlogit.greendao.ClipResourceColumnDao;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class ClipResourceRepository {
    private final ClipResourceColumnDao entityDao;

    public ClipResourceRepository() {
        DatabaseHelper.getInstance().getDaoSession();
        // The DAO is fetched once and reused for every call on this repository.
        entityDao = DatabaseHelper.getInstance().getDaoSession().getClipResourceColumnDao();
    }

    public void insertOne(ClipResource resource) {
        // insertOrReplace overwrites any row that already has the same key.
        entityDao.insertOrReplace(toEntity(resource));
    }

    public void saveAll(List<ClipResource> resources) {
        // Runs in one transaction. A null list throws NullPointerException inside toEntities,
        // unlike insertAll.
        entityDao.saveInTx(toEntities(resources));
    }

    public void insertAll(List<ClipResource> resources) {
        // A null list is ignored, so nothing is written.
        if (resources == null) {
            return;
        }
        entityDao.insertOrReplaceInTx(toEntities(resources));
    }

    public void deleteOne(ClipResource resource) {
        entityDao.delete(toEntity(resource));
    }

    // Looks up the stored rows whose key matches one of the given resources and removes them.
    public void deleteByKeys(List<ClipResource> resources) {
        if (resources != null && !resources.isEmpty()) {
            List<String> keys = new ArrayList<>(resources.size());
            for (ClipResource resource : resources) {
                // uniqueKey is the value toEntity stores as the row id, so the Id IN query below
                // finds exactly these resources.
                keys.add(resource.uniqueKey);
            }
            QueryBuilder<ClipResourceEntity> qb = entityDao.queryBuilder();
            qb.where(ClipResourceColumnDao.Properties.Id.in(keys));
            List<ClipResourceEntity> entities = qb.list();
            if (entities != null && entities.size() >= 0) {
                // Removes every matched row in one transaction; an empty match deletes nothing.
                entityDao.deleteInTx(entities);
            }
        }
    }

    public void deleteAll() {
        entityDao.deleteAll();
    }

    /**
     * A null type returns rows of every type. Rows are sorted ascending by the Order column before
     * paging, so offset 20 with limit 10 yields the 21st to 30th rows.
     */
    public List<ClipResource> queryResources(ResourceType type, int offset, int limit) {
        QueryBuilder<ClipResourceEntity> qb = entityDao.queryBuilder();
        if (type != null) {
            // Compares against type.code, the same value toEntity writes into the type column.
            qb.where(ClipResourceColumnDao.Properties.Type.eq(Integer.valueOf(type.code)));
        }
        qb.orderAsc(ClipResourceColumnDao.Properties.Order);
        qb.offset(offset);
        qb.limit(limit);
        return toApiResources(qb.list());
    }

    private List<ClipResourceEntity> toEntities(List<ClipResource> resources) {
        List<ClipResourceEntity> entities = new ArrayList<>(resources.size());
        for (ClipResource resource : resources) {
            entities.add(toEntity(resource));
        }
        return entities;
    }

    private ClipResourceEntity toEntity(ClipResource resource) {
        // A null preview list or profile stays a null column rather than the JSON text "null".
        String previews = null;
        if (resource.getPreviews() != null) {
            previews = new Gson().toJson(resource.getPreviews());
        }
        String profile = null;
        if (resource.getProfile() != null) {
            profile = new Gson().toJson(resource.getProfile());
        }
        // Arguments line up with the constructor by position. For example, getName() lands in
        // localPath, getHash() in description, getSortOrder() in status and getFlags() in version.
        // toApiResource reads each value back from the same slot.
        return new ClipResourceEntity(
                resource.uniqueKey,
                resource.resourceId,
                resource.type.code,
                resource.getName(),
                resource.getThumbPath(),
                resource.getSourcePath(),
                resource.getTargetPath(),
                resource.getStartIndex(),
                resource.getDuration(),
                resource.getLevel(),
                resource.getLabel(),
                resource.getRemoteUrl(),
                resource.getCoverPath(),
                resource.getPermissionValue(),
                resource.getHash(),
                previews,
                profile,
                resource.getLegacyIndex(),
                resource.joinTags(),
                resource.getSortOrder(),
                resource.getFlags());
    }

    private List<ClipResource> toApiResources(List<ClipResourceEntity> entities) {
        List<ClipResource> resources = new ArrayList<>(entities.size());
        for (ClipResourceEntity entity : entities) {
            resources.add(toApiResource(entity));
        }
        return resources;
    }

    private ClipResource toApiResource(ClipResourceEntity entity) {
        // The row id becomes the uniqueKey and the key column becomes the resourceId, the reverse
        // of toEntity.
        ClipResource resource = new ClipResource(entity.getId(), entity.getKey(), ResourceType.fromCode(entity.getType()));
        resource.setName(entity.getLocalPath());
        resource.setThumbPath(entity.getThumbnailUrl());
        resource.setSourcePath(entity.getMd5());
        resource.setTargetPath(entity.getUrl());
        resource.setStartIndex(entity.getWidth());
        resource.setDuration(entity.getDuration());
        resource.setLevel(entity.getSize());
        resource.setLabel(entity.getTag());
        resource.setRemoteUrl(entity.getTitle());
        resource.setCoverPath(entity.getCover());

        // Previews
        List<ResourcePreview> previews = new ArrayList<>();
        // If parsing throws, the empty list assigned above is kept, so a corrupt column yields no
        // previews instead of failing the load.
        if (entity.getPreviewJson() != null) {
            try {
                previews = new Gson().fromJson(entity.getPreviewJson(), new TypeToken<List<ResourcePreview>>() {}.getType());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        resource.setPreviews(previews);

        // Profile
        ResourceProfile profile = null;
        // The profile stays null when the column is null or its JSON cannot be parsed.
        if (entity.getProfileJson() != null) {
            try {
                profile = new Gson().fromJson(entity.getProfileJson(), ResourceProfile.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        resource.setProfile(profile);

        resource.setHash(entity.getDescription());
        resource.setPermission(PermissionState.fromCode(entity.getCategory()));
        resource.setLegacyIndex(entity.getSortOrder());
        // The label column holds the single string that joinTags produced when the row was
        // written.
        resource.addTags(entity.getLabel());
        resource.setSortOrder(entity.getStatus());
        resource.setFlags(entity.getVersion());
        return resource;
    }
}

/*
 * Lists saved projects, with a title and a cover image on each row. A cover is loaded from its
 * file path the first time its row is bound and kept in itemCovers at the project's position, so
 * later binds reuse the drawable. setItems and removeTempDrawable keep that cache lined up with
 * the list, and checkProject reports whether a project's video files are still on disk.
 */
package welsazo.nlt.com.welsazo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.model.Project;
import welsazo.nlt.com.welsazo.model.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectsAdapter extends BaseAdapter {
    private Context mContext;
    List<Project> items;
    /**
     * Cached cover per list position; an entry stays null for a position that has not been bound.
     */
    List<Drawable> itemCovers;

    public ProjectsAdapter(Context context, List<Project> items) {
        mContext = context;
        this.items = items;
        itemCovers = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Project getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public List<Project> getItems() {
        return items;
    }

    @Override
    public View getView(int position, View view, ViewGroup vGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.project_list_item, vGroup, false);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.tv_project_name);
            holder.videoViewImage = (ImageView) view.findViewById(R.id.item_video_preview_image);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        view.setTag(holder);
        Project project = items.get(position);
        holder.title.setText(project.getTitle());
        String projectCoverLocation = getItem(position).getCover();
        if (!TextUtils.isEmpty(projectCoverLocation)) {
            // A cached cover is reused; otherwise the cover is loaded once here and stored.
            if (getItemCover(position) != null) {
                Drawable dr = getItemCover(position);
                holder.videoViewImage.setImageDrawable(dr);
            } else {
                Drawable dr = ProjectController.get().getDrawableFromPath(projectCoverLocation);
                holder.videoViewImage.setImageDrawable(dr);
                // Stored at the project's own position; positions not bound yet stay empty.
                while (itemCovers.size() <= position) itemCovers.add(null);
                itemCovers.set(position, dr);
            }
        } else {
            // A project without a cover path gets the placeholder, and nothing is cached for it.
            holder.videoViewImage.setImageResource(R.drawable.cover_placeholder);
        }
        return view;
    }

    /**
     * Positions beyond the cache's end read as not cached.
     */
    public Drawable getItemCover(int position) {
        return (itemCovers.size() <= position) ? null : itemCovers.get(position);
    }

    /**
     * ArrayList.remove shifts later covers down one index, matching the list once the project at
     * that position is gone. A position past the cache's end throws IndexOutOfBoundsException.
     */
    public void removeTempDrawable(int position) {
        itemCovers.remove(position);
    }

    /**
     * True unless an item with a non-empty path names a file that does not exist. Items without a
     * path are skipped, so a project with no items passes.
     */
    public boolean checkProject(int position) {
        boolean allVideosExist = true;
        Project project = items.get(position);
        for (VideoItem itemVideo : project.getItems()) {
            if (TextUtils.isEmpty(itemVideo.getVideoPath())) continue;
            if (!(new File(itemVideo.getVideoPath())).exists()) {
                allVideosExist = false;
                break;
            }
        }
        return allVideosExist;
    }

    /**
     * Replaces the list and empties the cover cache, which was keyed by the old positions.
     */
    public void setItems(List<Project> projects) {
        items = projects;
        itemCovers.clear();
        notifyDataSetChanged();
    }

    /**
     * Row views, kept as the row's tag so a recycled row skips the lookups.
     */
    private static class ViewHolder {
        TextView title;
        ImageView videoViewImage;
    }


}

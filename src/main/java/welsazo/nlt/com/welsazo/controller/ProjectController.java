/*
 * Keeps one in-memory working project (localProject) and persists the list of saved projects
 * through Hawk under SAVED_PROJECTS_KEY, matching entries by exact title. The controller is a
 * lazily created shared instance, and localProject is also read by VideoConverterController, so
 * createProject or setLocalProject must run before saving, adding videos or clearing converted
 * files. Saving reads the stored list, copies it, drops the entry with the same title and appends
 * the working project. Besides the project list, it decodes images from file paths and writes
 * bitmaps as JPEG files into a private app directory, which needs the Context from initController.
 */
package welsazo.nlt.com.welsazo.controller;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import welsazo.nlt.com.welsazo.activity.ProjectActivity;
import welsazo.nlt.com.welsazo.model.Project;
import welsazo.nlt.com.welsazo.model.VideoItem;
import welsazo.nlt.com.welsazo.utils.Utils;

import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProjectController {
    private static ProjectController instance;

    private static final String TAG = ProjectController.class.getSimpleName();

    public static final String SAVED_PROJECTS_KEY = "SAVED_PROJECTS_KEY";
    private Context mContext;
    /**
     * The working project shared with other controllers; replaced by createProject or
     * setLocalProject.
     */
    public Project localProject;
    /**
     * Holds the flag passed to createProject, unchanged.
     */
    public int projectFlag;

    /**
     * Gson type descriptor for ArrayList<Project>, for deserializing a generic list.
     */
    public Type listType = new TypeToken<ArrayList<Project>>() {
    }.getType();

    public static final int COMPRESSION_QUALITY = 0;

    public static final int FLAG_ACTIVITY_MAIN = 0;
    public static final int FLAG_ACTIVITY_CAMERA = 1;

    int i = 0;

    /**
     * Created on first call and returned to every later caller.
     */
    public static ProjectController get() {
        if (instance == null) {
            instance = new ProjectController();
        }
        return instance;
    }

    private ProjectController() {
    }

    /**
     * Must be called before saveToInternalStorage, which builds its directory from this Context.
     */
    public void initController(Context activityContext) {
        mContext = activityContext;
    }

    public void saveProjectOnDevice() {
        // Marks the project saved before it is stored, so the stored copy carries the flag.
        localProject.isSaved = true;
        List<Project> listItemsDes = getSavedProjects();

        List<Project> listItems;
        // A fresh copy is always edited, whether or not Hawk returned a list.
        if (listItemsDes != null) {
            listItems = new ArrayList<Project>(listItemsDes);
        } else {
            listItems = new ArrayList<Project>();
        }

        // Used only to test whether a project with this title is stored; matching is by exact
        // title, so at most the first such entry is removed and the saved project moves to the end
        // of the list.
        Project project = getProjectByName(localProject.getTitle());
        if (project != null) {
            for (Project proj : listItems) {
                if (proj.getTitle().equals(project.getTitle())) {
                    listItems.remove(proj);
                    // Stopping right after the removal keeps the for-each loop from advancing over
                    // the changed list.
                    break;
                }
            }
        }
        listItems.add(localProject);
        Hawk.put(SAVED_PROJECTS_KEY, listItems);
    }

    @Nullable
    public List<Project> getSavedProjects() {
        // Returns null, not an empty list, when nothing has been stored under the key.
        return Hawk.get(SAVED_PROJECTS_KEY, null);
    }

    public Project getProjectByName(String projectName) {
        List<Project> listItemsDes = getSavedProjects();

        if (listItemsDes != null) {
            for (Project project : listItemsDes) {
                if (project.getTitle().equals(projectName)) {
                    // Recomputes the video length on the stored copy before it is handed out; the
                    // first title match wins, and null means no match or no stored list.
                    project.initVideoLength();
                    return project;
                }
            }
        }
        return null;
    }

    public Bitmap getBitmapFromPath(String path) {
        File f = new File(path);
        Bitmap b = null;
        // A missing or unreadable file ends in the catch and returns null; decodeStream also
        // yields null for data it cannot decode.
        try (FileInputStream in = new FileInputStream(f)) {
            b = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    public Drawable getDrawableFromPath(String path) {
        return Drawable.createFromPath(path);
    }

    public String saveToInternalStorage(Bitmap bitmapImage, String filename) throws IOException {
        ContextWrapper cw = new ContextWrapper(mContext);
        File directory = cw.getDir("temporaryImages", Context.MODE_PRIVATE);

        // The JPEG is named after the video: "clip.mp4" becomes "clip.jpeg" in the private
        // "temporaryImages" directory; every ".mp4" in the name is removed.
        File mypath = new File(directory, filename.replace(".mp4", "") + ".jpeg");

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);

            // Failures while opening or compressing are only printed, yet the path is still
            // returned; only an IOException from close reaches the caller.
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 50, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return mypath.toString();
    }

    public void deleteProject(Project item) {
        List<Project> listItems = getSavedProjects();
        for (Project project : listItems) {
            if (project.getTitle().equals(item.getTitle())) {
                // Removes just the first project with a matching title, then writes the shortened
                // list back under the same key.
                listItems.remove(project);
                break;
            }
        }
        Hawk.put(SAVED_PROJECTS_KEY, listItems);
    }

    public void editProject(Context c, Project item) {
        final String projectname = item.getTitle();
        Intent intent = new Intent(c, ProjectActivity.class);
        // Only the title travels to ProjectActivity, as the OPEN_PROJECT_EXTRA extra.
        intent.putExtra(ProjectActivity.OPEN_PROJECT_EXTRA, projectname);
        c.startActivity(intent);
    }

    public void createProject(String projectTitle, int flag) {
        // Starts a new, unsaved working project; nothing is persisted until saveProjectOnDevice.
        localProject = new Project(projectTitle);
        projectFlag = flag;
    }

    public void setVideoIntoProject(String path, int index) {
        // Does nothing when no working project exists.
        if (localProject != null) {
            localProject.setVideo(path, index);
        }
    }

    public void setLocalProject(Project localProject) {
        this.localProject = localProject;
    }

    public void clearConvertedDirectory() {
        File someDir = new File(Utils.getStorageDirectory(4));

        if ( someDir.isDirectory())
        {
            String[] children = someDir.list();
            // Each entry in the directory given by storage index 4 is deleted unless
            // isProjectContains claims it for an item of the working project.
            for (int i = 0; i < children.length; i++)
            {
                File fileToDelete = new File(someDir, children[i]);
                if (!isProjectContains(fileToDelete)){
                    fileToDelete.delete();
                }
            }
        }

    }

    private boolean isProjectContains(File existedFile) {
        boolean result = false;
        // Takes the name between the last '/' and the last '.', e.g.
        // ".../clip_1_prepared_sound.mp4" gives "clip_1_prepared_sound".
        String existedFileName= existedFile.getPath().substring(existedFile.getPath().lastIndexOf("/")+1,existedFile.getPath().lastIndexOf("."));
        // For the first item whose video path contains that name: its current video file is
        // deleted, the path is registered, and the item is pointed back to storage index 3; with
        // the example name the regex strips "_1_prepared_sound", giving that directory plus
        // "clip.mp4". The pattern removes only a single-digit index.
        for (VideoItem item: localProject.getItems()){
            if (item.getVideoPath()!=null && item.getVideoPath().contains(existedFileName) ){
                File existedfileToDelete = new File(item.getVideoPath());
                if (existedfileToDelete.exists()) {
                    existedfileToDelete.delete();
                }
                Utils.registerFile(existedfileToDelete.getPath());
                String originalItemVideoPath = Utils.getStorageDirectory(3) + existedFileName + ".mp4";
                originalItemVideoPath = originalItemVideoPath.replaceAll("(_\\d_prepared_sound)", "");
                item.setVideoPath(originalItemVideoPath);
                result = true;
                break;
            }
        }
        return result;
    }
}

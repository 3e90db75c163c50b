/*
 * Shows the projects that ProjectController has saved and sends the screen's five buttons to other
 * activities. onCreate sets the controller up with this activity before the adapter's first load.
 * onResume and the delete dialog reload the rows through refreshList, which the ListRefresher
 * interface also makes callable from other code. A tap opens a project only if the adapter's check
 * accepts it; a long press asks before deleting.
 */
package welsazo.nlt.com.welsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.adapter.ProjectsAdapter;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.model.ListRefresher;
import welsazo.nlt.com.welsazo.model.Project;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the saved projects, and the ways to a new project, a recording as director or
 * assistant, the settings and the pro version.
 */
public class MainActivity extends AppCompatActivity implements ListRefresher, View.OnClickListener {

    /**
     * Set in onCreate before any listener or onResume can call refreshList, which writes through
     * it.
     */
    private ProjectsAdapter projectsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs before loadProjects below, so the first read of saved projects goes to a
        // controller already given this activity.
        ProjectController.get().initController(this);

        ListView projectsList = (ListView) findViewById(R.id.main_projects_list);
        // Filled here and filled again by onResume right after, so every return to this screen
        // also shows projects added or changed on other screens.
        projectsAdapter = new ProjectsAdapter(this, loadProjects());
        projectsList.setAdapter(projectsAdapter);
        projectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openProject(position);
            }
        });
        projectsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                askToDelete(position);
                // Returning true consumes the long press, so the item click listener does not also
                // open the project that is being offered for deletion.
                return true;
            }
        });

        findViewById(R.id.main_new_project_btn).setOnClickListener(this);
        findViewById(R.id.main_director_btn).setOnClickListener(this);
        findViewById(R.id.main_assistant_btn).setOnClickListener(this);
        findViewById(R.id.main_settings_btn).setOnClickListener(this);
        findViewById(R.id.main_pro_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after onCreate and on every later return, so the rows always reflect what the
        // controller has saved at that moment.
        refreshList();
    }

    private List<Project> loadProjects() {
        List<Project> projects = ProjectController.get().getSavedProjects();
        // A null from the controller becomes an empty list, so the adapter is never handed null;
        // with no saved projects the list shows no rows.
        return projects != null ? projects : new ArrayList<Project>();
    }

    @Override
    public void refreshList() {
        projectsAdapter.setItems(loadProjects());
    }

    private void openProject(int position) {
        // A project that fails the adapter's check never reaches editProject. The user only sees
        // the corrupted-project dialog.
        if (projectsAdapter.checkProject(position)) {
            ProjectController.get().editProject(this, projectsAdapter.getItem(position));
        } else {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText(getString(R.string.project_corrupted))
                    .setContentText(getString(R.string.project_corrupted_message))
                    .setConfirmText(getString(R.string.ok))
                    .show();
        }
    }

    private void askToDelete(final int position) {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.main_delete_project))
                .setContentText(projectsAdapter.getItem(position).getTitle())
                .setConfirmText(getString(R.string.ok))
                .setCancelText(getString(R.string.cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // The item is looked up by position when OK is pressed. The project is
                        // deleted first, then its temporary cover is dropped if it has one, then
                        // the list is reloaded.
                        ProjectController.get().deleteProject(projectsAdapter.getItem(position));
                        if (projectsAdapter.getItemCover(position) != null) {
                            projectsAdapter.removeTempDrawable(position);
                        }
                        // Reloading takes the deleted row away before the dialog animates out.
                        refreshList();
                        sweetAlertDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_new_project_btn:
                startActivity(new Intent(this, ProjectActivity.class));
                break;
            case R.id.main_director_btn:
                // The director and assistant buttons open the same CameraActivity. They differ
                // only in the int under _INSTANCE_CODE_KEY: 1126 from the director button, 1125
                // from the assistant button.
                startActivity(new Intent(this, CameraActivity.class).putExtra("_INSTANCE_CODE_KEY", 1126));
                break;
            case R.id.main_assistant_btn:
                startActivity(new Intent(this, CameraActivity.class).putExtra("_INSTANCE_CODE_KEY", 1125));
                break;
            case R.id.main_settings_btn:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.main_pro_btn:
                startActivity(new Intent(this, PurchaseActivity.class));
                break;
        }
    }
}

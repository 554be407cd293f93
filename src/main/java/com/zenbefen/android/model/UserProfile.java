/*
 * Holds the user's projects in a single enum instance, shared across the whole process, and finds
 * a project by id.
 */
package com.zenbefen.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's projects, filled by the app.
 */
public enum UserProfile {
    INSTANCE;

    private List<Project> projects = new ArrayList<>();

    public void setProjects(List<Project> projects) {
        // Copies the given list, so later changes to the caller's list do not reach the profile.
        this.projects = new ArrayList<>(projects);
    }

    public Project getProjectById(int projectId) {
        for (Project project : projects) {
            if (project.getId() == projectId) {
                return project;
            }
        }
        return null;
    }
}

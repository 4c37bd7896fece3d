package com.welbetia.util;

import com.welbetia.model.Category;

/**
 * Changes of the user's contact categories the category list makes.
 */
public final class CategoryHelper {
    private CategoryHelper() {
    }

    /**
     * Deletes the category (its contacts stay contacts, in no category).
     */
    public static void deleteCategory(Category category) {
        AddCategoryDialog.deleteCategory(category.id);
    }
}

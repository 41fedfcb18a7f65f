/*
 * Builds a fixed podcast genre browse list for each instance, keyed by genre id. Top-level genres
 * with subgenres become GenreItem entries whose first child is the parent genre itself. Comedy,
 * Kids & Family, Music, News & Politics and TV & Film have no child list and become a single
 * SubGenreItem. getItems returns the ids in the order they were put, and getItem looks them up by
 * id. GenreItem.getCategories constructs a new BrowseCategory on every call, so the whole map is
 * rebuilt each time.
 */
package com.telvitor.plugin.podcasts.category;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

import java.util.LinkedHashMap;

import static com.telvitor.plugin.podcasts.category.Genre.*;

final class BrowseCategory extends Category {

    /**
     * Insertion order is kept, so getItems lists genres in constructor order; putting an existing
     * id again would replace the entry but keep its original position.
     */
    private LinkedHashMap<Integer, BaseGenre> mItems = new LinkedHashMap<>();

    BrowseCategory(IMediaDB.CATEGORY_TYPE type) {
        super(type);

        // Each array starts with the parent genre, and GenreItem retitles that first child "Top
        // podcasts"; for example, ARTS (1301) plus six subgenres gives seven children.
        mItems.put(ARTS.getGenreId(), new GenreItem(ARTS.getGenreId(), ARTS.getTitle(), new Genre[]{ARTS, DESIGN, FASHION_AND_BEAUTY, FOOD, LITERATURE, PERFORMING_ARTS, VISUAL_ARTS}));
        mItems.put(BUSINESS.getGenreId(), new GenreItem(BUSINESS.getGenreId(), BUSINESS.getTitle(), new Genre[]{BUSINESS, BUSINESS_NEWS, CAREERS, INVESTING, MANAGEMENT_AND_MARKETING, SHOPPING}));
        // Genres without subgenres are stored as one SubGenreItem built from the enum constant
        // instead of as a GenreItem with children.
        mItems.put(COMEDY.getGenreId(), new SubGenreItem(COMEDY));
        mItems.put(EDUCATION.getGenreId(), new GenreItem(EDUCATION.getGenreId(), EDUCATION.getTitle(), new Genre[]{EDUCATION, EDUCATIONAL_TECHNOLOGY, HIGHER_EDUCATION, K_12, LANGUAGE_COURSES, TRAINING}));
        mItems.put(GAMES_AND_HOBBIES.getGenreId(), new GenreItem(GAMES_AND_HOBBIES.getGenreId(), GAMES_AND_HOBBIES.getTitle(), new Genre[]{GAMES_AND_HOBBIES, AUTOMOTIVE, AVIATION, HOBBIES, OTHER_GAMES, VIDEO_GAMES}));
        mItems.put(GOVERNMENT_AND_ORGANIZATIONS.getGenreId(), new GenreItem(GOVERNMENT_AND_ORGANIZATIONS.getGenreId(), GOVERNMENT_AND_ORGANIZATIONS.getTitle(), new Genre[]{GOVERNMENT_AND_ORGANIZATIONS, LOCAL, NATIONAL, NON_PROFIT, REGIONAL}));
        mItems.put(HEALTH.getGenreId(), new GenreItem(HEALTH.getGenreId(), HEALTH.getTitle(), new Genre[]{HEALTH, ALTERNATIVE_HEALTH, FITNESS_AND_NUTRITION, SELF_HELP, SEXUALITY}));
        mItems.put(KIDS_AND_FAMILY.getGenreId(), new SubGenreItem(KIDS_AND_FAMILY));
        mItems.put(MUSIC.getGenreId(), new SubGenreItem(MUSIC));
        mItems.put(NEWS_AND_POLITICS.getGenreId(), new SubGenreItem(NEWS_AND_POLITICS));
        mItems.put(RELIGION_AND_SPIRITUALITY.getGenreId(), new GenreItem(RELIGION_AND_SPIRITUALITY.getGenreId(), RELIGION_AND_SPIRITUALITY.getTitle(), new Genre[]{RELIGION_AND_SPIRITUALITY, BUDDHISM, CHRISTIANITY, HINDUISM, ISLAM, JUDAISM, OTHER, SPIRITUALITY}));
        mItems.put(SCIENCE_AND_MEDICINE.getGenreId(), new GenreItem(SCIENCE_AND_MEDICINE.getGenreId(), SCIENCE_AND_MEDICINE.getTitle(), new Genre[]{SCIENCE_AND_MEDICINE, MEDICINE, NATURAL_SCIENCES, SOCIAL_SCIENCES}));
        mItems.put(SOCIETY_AND_CULTURE.getGenreId(), new GenreItem(SOCIETY_AND_CULTURE.getGenreId(), SOCIETY_AND_CULTURE.getTitle(), new Genre[]{SOCIETY_AND_CULTURE, HISTORY, PERSONAL_JOURNALS, PHILOSOPHY, PLACES_AND_TRAVEL}));
        mItems.put(SPORTS_AND_RECREATION.getGenreId(), new GenreItem(SPORTS_AND_RECREATION.getGenreId(), SPORTS_AND_RECREATION.getTitle(), new Genre[]{SPORTS_AND_RECREATION, AMATEUR, COLLEGE_AND_HIGH_SCHOOL, OUTDOOR, PROFESSIONAL}));
        mItems.put(TV_AND_FILM.getGenreId(), new SubGenreItem(TV_AND_FILM));
        mItems.put(TECHNOLOGY.getGenreId(), new GenreItem(TECHNOLOGY.getGenreId(), TECHNOLOGY.getTitle(), new Genre[]{TECHNOLOGY, GADGETS, PODCASTING, SOFTWARE_HOW_TO, TECH_NEWS}));

    }

    @Override
    public CategoryItem getItem(int id) {
        // An id that the constructor did not put returns null here rather than throwing an
        // exception.
        return mItems.get(id);
    }

    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) {
        // The array is sized from the map and filled in key iteration order, so the first two ids
        // are 1301 and 1321; priority is not used.
        final int[] results = new int[mItems.size()];
        int i = 0;
        for (Integer id : mItems.keySet()) {
            results[i++] = id;
        }
        return results;
    }
}

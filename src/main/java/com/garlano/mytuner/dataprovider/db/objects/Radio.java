/*
 * Wraps a GDAORadio database row as a playable, user-selectable radio station and provides static
 * queries that load station lists by city, state, country, genre, curated list, text search or
 * proximity. Most finders build greenDAO queries that drop hidden rows and sort by ord, then pass
 * the rows through convertList. The instance accessors read and write straight through to the
 * wrapped row. Playback is stream-based: getUrls turns the row's stream records into wrappers,
 * while the file-descriptor methods report no local file. getClosest instead runs raw SQL and
 * gives each result a subtitle built from the matched city and frequency.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;
import android.database.Cursor;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenreDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetail;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetailDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStream;
import com.garlano.mytuner.dataprovider.helpers.StringHelpers;

import de.greenrobot.dao.query.CloseableListIterator;
import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Radio extends Playable implements UserSelectable {
    /**
     * Backing row for every property accessor; setters change this in-memory object, and nothing
     * in this class writes it back to the database.
     */
    private final GDAORadio mDbRadio;
    /**
     * Set only through getClosest; when null or empty, getSubTitle falls back to the row's own
     * subtitle.
     */
    private final String mCustomSubtitle;

    private Radio(GDAORadio dbRadio) {
        this(dbRadio, null);
    }

    private Radio(GDAORadio dbRadio, String customSubtitle) {
        this.mDbRadio = dbRadio;
        this.mCustomSubtitle = customSubtitle;
    }

    // Properties
    public long getId() { return mDbRadio.getId(); }
    public void setId(long id) { this.mDbRadio.setId(id); }

    public long getCountry() { return mDbRadio.getCountry(); }
    public void setCountry(Long country) { this.mDbRadio.setCountry(country); }

    public long getOrd() { return mDbRadio.getOrd(); }
    public void setOrd(Long ord) { this.mDbRadio.setOrd(ord); }

    public String getName() { return mDbRadio.getName(); }
    public void setName(String name) { this.mDbRadio.setName(name); }

    public String getImageUrl() { return mDbRadio.getImage_url(); }
    public void setImageUrl(String imageUrl) { this.mDbRadio.setImage_url(imageUrl); }

    public boolean getHidden() { return mDbRadio.getHidden(); }
    public void setHidden(Boolean hidden) { this.mDbRadio.setHidden(hidden); }

    public boolean getHasMetadata() { return mDbRadio.getHas_metadata(); }
    public void setHasMetadata(Boolean hasMetadata) { this.mDbRadio.setHas_metadata(hasMetadata); }

    public boolean getIgnoreMetadata() { return mDbRadio.getIgnore_metadata(); }

    public String getGeolocationCodes() { return mDbRadio.getGeolocation_codes(); }

    @Override
    public List<StreamWrapper> getUrls() {
        // Clears greenDAO's cached to-many list so the next get reloads the streams from the
        // database instead of returning a stale copy.
        mDbRadio.resetGDAOStreamList();
        List<GDAOStream> streams = mDbRadio.getGDAOStreamList();
        List<StreamWrapper> streamWrappers = new ArrayList<>();

        // A null stream list yields an empty result rather than null, so callers can iterate
        // without a check.
        if (streams != null) {
            for (GDAOStream stream : streams) {
                // The playable URL comes from the stream record itself and is paired with the
                // stream's id, so callers can tell which stream entry a URL belongs to.
                String url = stream.deObfuscate();
                URLWrapper wrapper = new URLWrapper(url);
                StreamWrapper streamWrapper = new StreamWrapper(stream.getId(), wrapper);
                streamWrappers.add(streamWrapper);
            }
        }

        return streamWrappers;
    }

    @Override
    public FileDescriptor getFileDescriptor(Context context, int expansionversion) {
        // Radios play from network streams, so there is no local file; the -1 offset and length
        // below go with this null.
        return null;
    }

    @Override
    public long getFileDescriptorOffset() {
        return -1;
    }

    @Override
    public long getFileDescriptorLength() {
        return -1;
    }

    @Override
    public int getPlayerTypeFlags() {
        return 0;
    }

    @Override
    public Music getMusic() {
        return null;
    }

    @Override
    public boolean isPausable() {
        // Radio streams are reported to the player as not pausable.
        return false;
    }

    // Interface methods
    public long getObjectId() { return getId(); }
    public CharSequence getTitle(Context context) { return getName(); }
    public CharSequence getSubTitle(Context context) {
        // A non-empty custom subtitle wins; otherwise the row supplies it, and an empty string is
        // returned only if the row is null.
        return (mCustomSubtitle != null && !mCustomSubtitle.isEmpty())
                ? mCustomSubtitle
                : mDbRadio != null ? mDbRadio.getSubtitle(context) : "";
    }
    /**
     * With forTV set, every "/radios/" segment is swapped for "/tvos_radios/", e.g.
     * ".../radios/12.png" becomes ".../tvos_radios/12.png"; a null stored URL gives null either
     * way.
     */
    public String getImageURL(boolean forTV) {
        String imageUrl = getImageUrl();
        if (imageUrl != null)
            if (forTV)
                return imageUrl.replace("/radios/", "/tvos_radios/");
            else
                return imageUrl;
        else
            return null;
    }
    /**
     * The size is ignored, so every size gets the same URL.
     */
    public String getImageURL(boolean forTV, int size) { return getImageURL(forTV); }
    public String getSearchString() { return getName(); }
    /**
     * Rank is the ord column, the same value the finders sort by ascending.
     */
    public long getRank() { return getOrd(); }
    public int getSelectedEntityType() { return 0; }

    @Override
    public boolean equals(Object o) {
        // Identity is the database id alone, so two wrappers of one row are equal even with
        // different custom subtitles; getClosest relies on this to drop repeated stations.
        return o instanceof Radio && this.getId() == ((Radio)o).getId();
    }

    @Override
    public int hashCode() {
        // Hashes the id only, matching equals.
        return Long.valueOf(getId()).hashCode();
    }

    // Statics
    public static List<Radio> convertList(List<GDAORadio> dbRadios) {
        List<Radio> result;
        // Null input gives null output; null elements are skipped, so the result can be shorter
        // than the input.
        if (dbRadios == null) {
            result = null;
        } else {
            result = new ArrayList<>();
            for (GDAORadio dbRadio : dbRadios)
                if (dbRadio != null)
                    result.add(new Radio(dbRadio));
        }
        return result;
    }

    public static Radio get(DaoSession daoSession, long id) {
        // Looks up by row id without the hidden filter, so hidden radios are returned too; null
        // when no row matches.
        GDAORadio dbRadio = daoSession.getGDAORadioDao().loadByRowId(id);
        return dbRadio != null ? new Radio(dbRadio) : null;
    }

    public static List<Radio> getAll(DaoSession daoSession) {
        return convertList(daoSession.getGDAORadioDao()
                .queryBuilder()
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord)
                .build()
                .list());
    }

    public static List<Radio> getAllForCity(DaoSession daoSession, long cityid) {
        QueryBuilder<GDAORadio> qb = daoSession.getGDAORadioDao().queryBuilder();
        // A radio linked to the same city by several link rows would otherwise be returned once
        // per link.
        qb.distinct();
        qb.where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        qb.join(GDAORadioCity.class, GDAORadioCityDao.Properties.Radio)
                .where(GDAORadioCityDao.Properties.City.eq(cityid));
        return convertList(qb.build().list());
    }

    public static List<Radio> getAllForCountry(DaoSession daoSession, long countryid) {
        return convertList(daoSession.getGDAORadioDao()
                .queryBuilder()
                .where(GDAORadioDao.Properties.Country.eq(countryid))
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord)
                .build()
                .list());
    }

    public static List<Radio> getTopForCountry(DaoSession daoSession, long countryid, int count) {
        QueryBuilder<GDAORadio> qb = daoSession.getGDAORadioDao()
                .queryBuilder()
                .where(GDAORadioDao.Properties.Country.eq(countryid))
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        // -1 means no limit; any other value, including 0, is passed on as the limit.
        if (count != -1) qb.limit(count);

        return convertList(qb.build().list());
    }

    public static List<Radio> getTopForNearestState(DaoSession daoSession, long countryid, Double latitude, Double longitude) {
        return getTopForNearestState(daoSession, countryid, latitude, longitude, -1);
    }
    /**
     * State results are used only when the country uses states, both coordinates are given and the
     * nearest city is in that same country; e.g. near a border the closest city may belong to a
     * neighbour, and the country's top list is returned instead.
     */
    public static List<Radio> getTopForNearestState(DaoSession daoSession, long countryid, Double latitude, Double longitude, int count) {
        Country country = Country.getById(daoSession, countryid);
        if (country != null && country.getUseStates() && latitude != null && longitude != null) {
            City city = City.getClosest(daoSession, latitude, longitude);
            if (city != null && city.getCountry() == countryid) {
                return getAllForState(daoSession, city.getState(), count);
            }
        }

        return getTopForCountry(daoSession, countryid, count);
    }

    /**
     * Unlike the other top finders, count has no -1 sentinel and is always applied.
     */
    public static List<Radio> getTop(DaoSession daoSession, int count) {
        return convertList(daoSession.getGDAORadioDao()
                .queryBuilder()
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord)
                .limit(count)
                .build()
                .list());
    }

    public static List<Radio> getAllForState(DaoSession daoSession, long stateid) {
        return getAllForState(daoSession, stateid, -1);
    }
    public static List<Radio> getAllForState(DaoSession daoSession, long stateid, int count) {
        QueryBuilder<GDAORadio> qb = daoSession.getGDAORadioDao().queryBuilder();
        // A radio broadcasting in several cities of the state would otherwise appear once per
        // city.
        qb.distinct();
        qb.where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        // SQL applies DISTINCT before LIMIT, so count limits distinct radios, not link rows.
        if (count != -1) qb.limit(count);

        Join radiosCities = qb.join(GDAORadioCity.class, GDAORadioCityDao.Properties.Radio);
        // Second join goes from each link row to its city, so the state filter below applies to
        // the cities the radio is linked to.
        Join citiesWithRadio = qb.join(radiosCities, GDAORadioCityDao.Properties.City, GDAOCity.class, GDAOCityDao.Properties.Id);
        citiesWithRadio.where(GDAOCityDao.Properties.State.eq(stateid));

        return convertList(qb.build().list());
    }

    public static List<Radio> getAllForGenreInCountry(DaoSession daoSession, long geographyid, long genreid) {
        QueryBuilder<GDAORadio> qb = daoSession.getGDAORadioDao().queryBuilder();
        qb.distinct();
        // The geographyid parameter is compared with the radio's country column.
        qb.where(GDAORadioDao.Properties.Country.eq(geographyid))
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        qb.join(GDAORadioDao.Properties.Id, GDAORadioGenre.class, GDAORadioGenreDao.Properties.Radio)
                .where(GDAORadioGenreDao.Properties.Genre.eq(genreid));
        return convertList(qb.build().list());
    }

    public static List<Radio> getAllForGenre(DaoSession daoSession, long genreid) {
        QueryBuilder<GDAORadio> qb = daoSession.getGDAORadioDao().queryBuilder();
        qb.distinct();
        qb.where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        qb.join(GDAORadioDao.Properties.Id, GDAORadioGenre.class, GDAORadioGenreDao.Properties.Radio)
                .where(GDAORadioGenreDao.Properties.Genre.eq(genreid));
        return convertList(qb.build().list());
    }

    public static List<Radio> getAllForRadioList(DaoSession daoSession, long radiolist) {
        // Maps radio id to its rank in the list; if a radio is listed twice, the rank read last
        // wins.
        HashMap<Long, Long> listRanks = new HashMap<>();
        CloseableListIterator<GDAORadioListDetail> listDetailsIterator = daoSession.getGDAORadioListDetailDao()
                .queryBuilder()
                .where(GDAORadioListDetailDao.Properties.Radio_list.eq(radiolist))
                .build()
                .listIterator();
        while (listDetailsIterator.hasNext()) {
            GDAORadioListDetail detail = listDetailsIterator.next();
            listRanks.put(detail.getRadio(), detail.getRank());
        }

        // Loads the listed radios without a hidden filter or an ORDER BY, so result order is
        // whatever the database returns; the list rank is only carried in ord.
        CloseableListIterator<GDAORadio> listRadios = daoSession.getGDAORadioDao()
                .queryBuilder()
                .where(GDAORadioDao.Properties.Id.in(listRanks.keySet()))
                .build()
                .listIterator();
        ArrayList<Radio> result = new ArrayList<>();
        while (listRadios.hasNext()) {
            GDAORadio dbRadio = listRadios.next();
            // Overwrites ord in memory so getOrd and getRank report the list position; the change
            // is not saved.
            dbRadio.setOrd(listRanks.get(dbRadio.getId()));
            result.add(new Radio(dbRadio));
        }

        return result;
    }

    public static List<Radio> getRelated(DaoSession daoSession, long radioId, long countryid, int count) {
        List<Long> genreIds = new ArrayList<>();
        List<GDAORadioGenre> radioGenres = daoSession.getGDAORadioGenreDao()
                .queryBuilder()
                .where(GDAORadioGenreDao.Properties.Radio.eq(radioId))
                .build()
                .list();
        // Collects every genre of the source radio; related radios must share at least one of
        // them.
        for (GDAORadioGenre rg : radioGenres) {
            genreIds.add(rg.getGenre());
        }

        QueryBuilder<GDAORadio> qb = daoSession.getGDAORadioDao()
                .queryBuilder();
        qb.distinct();
        // The raw "<>?" condition keeps the source radio out of its own related list, and only
        // radios from the given country qualify.
        qb.where(GDAORadioDao.Properties.Hidden.eq(false),
                        new WhereCondition.PropertyCondition(GDAORadioDao.Properties.Id, "<>?", radioId),
                        GDAORadioDao.Properties.Country.eq(countryid))
                .orderAsc(GDAORadioDao.Properties.Ord)
                .limit(count);
        qb.join(GDAORadioDao.Properties.Id, GDAORadioGenre.class, GDAORadioGenreDao.Properties.Radio)
                .where(GDAORadioGenreDao.Properties.Genre.in(genreIds));

        return convertList(qb.build().list());
    }

    public static List<Radio> searchForString(DaoSession daoSession, String queryString) {
        return searchForString(daoSession, queryString, 0);
    }

    public static List<Radio> searchForString(DaoSession daoSession, String queryString, long favoritedCountry) {
        // Null or empty input returns null, not an empty list.
        if (queryString == null || queryString.isEmpty()) return null;

        // Formats a term as "%term%", so LIKE matches it anywhere in the name.
        String SEARCH_TERM_FORMAT = "%%%s%%";
        // Leading whitespace produces an empty first term, which becomes "%%" and matches every
        // name.
        String[] splitedTerms = queryString.split("\\s+");

        QueryBuilder<GDAORadio> qb = daoSession.getGDAORadioDao()
                .queryBuilder();

        qb.where(GDAORadioDao.Properties.Hidden.eq(false));

        // Radios from the favoured country sort first, then all by ord; T is the alias greenDAO
        // gives the main table.
        if (favoritedCountry > 0)
            qb.orderRaw(String.format(Locale.US,
                    "CASE WHEN T.country=%d THEN 1 ELSE 0 END DESC",
                    favoritedCountry));

        qb.orderAsc(GDAORadioDao.Properties.Ord);

        // Each term adds its own where clause, and greenDAO joins top-level clauses with AND, so
        // "rock fm" needs both "%rock%" and "%fm%" in the name, each matching either as typed or
        // without accents.
        for (String s : splitedTerms) {
            // Exclude ' from search
            s = s.replaceAll("'", "");

            final String sWithWildcard = String.format(SEARCH_TERM_FORMAT, s);
            final String sNoAccents = StringHelpers.removeAccents(s);
            final String noAccentsWithWildcard = String.format(SEARCH_TERM_FORMAT, sNoAccents);

            final WhereCondition nameNormalWhere = GDAORadioDao.Properties.Name.like(sWithWildcard);
            final WhereCondition nameNoAccentsWhere = GDAORadioDao.Properties.Name.like(noAccentsWithWildcard);

            WhereCondition wherePredicate = qb.or(nameNormalWhere, nameNoAccentsWhere);

            qb.where(wherePredicate);
        }

        return convertList(qb.build().list());
    }

    public static List<Radio> getClosest(DaoSession daoSession, double latitude, double longitude, int limit) {
        // Half-width, in degrees, of the box that pre-filters candidate cities.
        final double BOUNDING_BOX_CHECK_DEGREE = 20.0d;

        // Near-pole considerations
        double bbTop;
        // Latitude does not wrap, so the box is clamped at the poles.
        if (latitude + BOUNDING_BOX_CHECK_DEGREE > 90.0d) {
            bbTop = 90.0d;
        } else {
            bbTop = latitude + BOUNDING_BOX_CHECK_DEGREE;
        }
        double bbBot;
        if (latitude - BOUNDING_BOX_CHECK_DEGREE < -90.0d) {
            bbBot = -90.0d;
        } else {
            bbBot = latitude - BOUNDING_BOX_CHECK_DEGREE;
        }
        double bbRight = longitude + BOUNDING_BOX_CHECK_DEGREE;
        double bbLeft = longitude - BOUNDING_BOX_CHECK_DEGREE;
        // Longitude wraps: at 170 the right edge 190 becomes -170 while the left stays 150, so
        // left exceeds right and the OR form of the longitude condition is used.
        if (bbRight > 180.0d) {
            bbRight = bbRight - 360.0d;
        }
        if (bbLeft < -180.0d) {
            bbLeft = bbLeft + 360.0d;
        }
        // A wrapped box has left greater than right, so either side of the antimeridian matches.
        String longitudeCondition = bbLeft <= bbRight
                ? "    AND c.longitude>?3\n    AND c.longitude<?4\n"
                : "    AND (c.longitude>?3 OR c.longitude<?4)\n";
        // Correct the aspect ratio
        double fudgeFactor = Math.pow(Math.cos(Math.toRadians(latitude)), 2.0d);
        // Sorts by squared latitude difference plus squared longitude difference times
        // cos²(latitude), ties by ord; at latitude 60 the factor is 0.25, so one degree of
        // longitude weighs like half a degree of latitude. The second column is the city name plus
        // " - frequency" when a frequency is set.
        String closestCitiesQuery = "SELECT r.id, c.name || CASE WHEN rc.frequency!='' THEN ' - ' || rc.frequency ELSE '' END\n" +
                "FROM radio r\n" +
                "INNER JOIN radios_cities rc ON rc.radio=r.id\n" +
                "INNER JOIN city c ON rc.city=c.id\n" +
                "WHERE NOT r.hidden\n" +
                "    AND c.latitude>?1\n" +
                "    AND c.latitude<?2\n" +
                longitudeCondition +
                "ORDER BY (ABS(?5-c.latitude) * ABS(?5-c.latitude)) + (ABS(?6-c.longitude) * ABS(?6-c.longitude)) * ?7 ASC, r.ord ASC\n" +
                "LIMIT ?8";
        // The eight values are bound in order to ?1 through ?8.
        Cursor c = daoSession.getDatabase().rawQuery(closestCitiesQuery, new String[]{String.valueOf(bbBot), String.valueOf(bbTop), String.valueOf(bbLeft), String.valueOf(bbRight), String.valueOf(latitude), String.valueOf(longitude), String.valueOf(fudgeFactor), String.valueOf(limit)});
        // Built once with a placeholder id and re-bound per row through setParameter, so the query
        // is not rebuilt in the loop.
        Query<GDAORadio> queryForRadio = daoSession.getGDAORadioDao().queryBuilder().where(GDAORadioDao.Properties.Id.eq(0)).build();

        // On an empty cursor isAfterLast is already true, so the loop below never runs.
        c.moveToFirst();
        // A radio in several nearby cities comes back on several rows; the set keeps its first,
        // closest row and that row's subtitle. The limit counts rows before this step, so fewer
        // than limit radios can be returned.
        Set<Radio> radios = new LinkedHashSet<>();
        while (!c.isAfterLast()) {
            Long radioId =  c.getLong(0);
            String customSubtitle = c.getString(1);
            queryForRadio.setParameter(0, radioId);
            GDAORadio dbRadio = queryForRadio.unique();

            // Rows whose radio can no longer be loaded are skipped.
            if (dbRadio != null)
                radios.add(new Radio(dbRadio, customSubtitle));
            c.moveToNext();
        }

        c.close();

        return new ArrayList<>(radios);
    }
}

package com.garlano.mytuner.dataprovider.db.greendao;

import android.util.Base64;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

public class GDAOStream implements Serializable {

    private Long id;
    private String url;
    private Long rank;
    private Long quality;
    /**
     * Foreign key to the radio row; getRadioObject and setRadioObject keep it paired with the
     * cached radioObject.
     */
    private Long radio;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient GDAOStreamDao myDao;


    /**
     * Cached radio, valid only while radioObject__resolvedKey equals the current radio key.
     */
    private GDAORadio radioObject;
    /**
     * Key the cache was loaded for; null means nothing has been resolved yet.
     */
    private Long radioObject__resolvedKey;

    private static final String KEY = "EjM93GIyMehKgi8ZZW8NZiee6WfOoadlH6vmBfXMNUehIazzpXaJBJxEAOAdF4d5mJd6Dn8tmoSSNFUATnMl206Ro3zxrqKq9uHaKp1ZQuiG42GKcMVwIvvODRbGIxsfAIgUkfVv2rjZYkDCpJAHzShCBibvzXSIgvptQsW3cqsyH8vhUjlSfxhtOMSSl2F4f4zpLg7zxMEcuxWIbJKS4WkeYt7yP2xEopf55zUfpdH6tAzPwmXA0HD7D2KAc0QLPoo7kr2OJ7GILek9yH73EBXIL1FVEZ42czXqp7cESITtPuCyLVAUR4dJ6snfGUHdvpBb4RYqVEmgyicMHnW03kJfXCCzHgxHWJQk1nYVlJTpJQzYKdD1f1hPHYV1Ux3bKAn1FbbNqmy8pEIMdxpcXFEcKNKMOgoaTO4zN1unxCPXAQ2p4pSR5j7GSc2Q1RDRQVAageQYOfEFXgCObaazXYNu3LDC4a4nPVxyKABGaXqAq1ndKqDwbKnZBCvasE71WYI0sPIkpVAcUpfsM6VKY6miJc3Ua8EuJMYSSBUqce4O3yGOpKtUqvWEtHOtFJNlxjNM7fulrjkFxhc5fCaAfSwJ8jyrDQi3p0yqvQpuHXrd3LvEEwdKpTK0pu8oEO8MkJ5FRLq1TZXVg0WPBuwmAtdBspXLWE3cERyf2bA6Om1VvIvOeVXvPFzbqLeb67VjL4P1VvK2SOWAqZfkHmCK0Q6s7vn0yfI2E1mKC92ysDjQGz8wja4R65LkjLQHOgTjL65P1cTCKI9G0Lctz9lof3t5QlRGWqKnGxRNWR3VhfsEf1jWsBmLaEGvYg9WJqeTIGndZ4DPiG2bfG97xOGj3a8RCN5qXa6b2WDm7DzI752lOQykcSdrtkJTAgO6TWwsJDsSUIWbu7ptdeDrG7yaMbKJvt5xlkjWEYpHJ89p7WgO4zcRmyJxp3L3HHiVNXJtehN26gDFrymp2KMJRwydPnJoNrxqrSk5J7cBbuAYXYnO5OJss0oUsnW7AHWIF4iq";

    public GDAOStream() {
    }

    public GDAOStream(Long id) {
        this.id = id;
    }

    public GDAOStream(Long id, String url, Long rank, Long quality, Long radio) {
        this.id = id;
        this.url = url;
        this.rank = rank;
        this.quality = quality;
        this.radio = radio;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Caches the stream DAO for delete, update and refresh; passing null detaches the entity
        // again.
        myDao = daoSession != null ? daoSession.getGDAOStreamDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getRank() {
        return rank;
    }

    public void setRank(Long rank) {
        this.rank = rank;
    }

    public Long getQuality() {
        return quality;
    }

    public void setQuality(Long quality) {
        this.quality = quality;
    }

    public Long getRadio() {
        return radio;
    }

    public void setRadio(Long radio) {
        this.radio = radio;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public GDAORadio getRadioObject() {
        Long __key = this.radio;
        // The radio is reloaded only when nothing has been resolved yet or the key changed since
        // the last load. For example, after setRadio(7) on an entity resolved for 5, the next call
        // loads radio 7. While both the key and the resolved key are null, every call reloads.
        if (radioObject__resolvedKey == null || !radioObject__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock, and only the two field writes are synchronized. This
            // keeps the object and its resolved key from being seen half-updated.
            GDAORadio radioObjectNew = daoSession.getGDAORadioDao().load(__key);
            synchronized (this) {
                radioObject = radioObjectNew;
                radioObject__resolvedKey = __key;
            }
        }
        return radioObject;
    }

    public void setRadioObject(GDAORadio radioObject) {
        synchronized (this) {
            this.radioObject = radioObject;
            // Sets the foreign key from the object, so passing null clears it. Recording it as the
            // resolved key stops getRadioObject from loading over the object just set.
            radio = radioObject == null ? null : radioObject.getId();
            radioObject__resolvedKey = radio;
        }
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // delete, update and refresh all need an attached session, or they throw before reaching
        // the DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public String deObfuscate() {
        String decrypted = "";
        // The stored url is Base64 text. An unparsable value makes Base64.decode throw
        // IllegalArgumentException.
        byte[] asBytes = Base64.decode(getUrl(), Base64.DEFAULT);

        // Starting key index. For example, radio 2 and id 3 give |6 + 15| % 1024 = 21, const1 = 33
        // % 256 = 33 and const2 = |2 - 3| % 1024 = 1.
        int code = (int) (Math.abs(3 * radio + 5 * id) % 1024);
        int const1 = (int) (Math.abs(11 * id) % 256);
        int const2 = (int) (Math.abs(radio - id) % 1024);

        for(byte b : asBytes) {
            // Masking with 0xFF turns the signed byte into 0..255 before the XOR with the key
            // character and const1. With the example values, the first byte uses KEY.charAt(21),
            // the next KEY.charAt(22), and so on.
            decrypted += (char) (b & 0xFF ^ KEY.charAt(code) ^ const1);
            code += const2;
            // code and const2 are both below 1024, so their sum stays below 2048 and one modulo
            // wraps it back into range.
            if(code >= 1024) {
                code = code % 1024;
            }
        }

        // The XOR output is itself Base64 text. Its decoded bytes become the result using the
        // platform default charset.
        byte[] bytes = Base64.decode(decrypted, Base64.DEFAULT);
        return new String(bytes);
    }

}

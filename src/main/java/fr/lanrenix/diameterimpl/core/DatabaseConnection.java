package fr.lanrenix.diameterimpl.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gestionnaire de connexions à un SGBD de type SQL.
 */
public class DatabaseConnection {

    private static Logger errorLogger = Logger.getLogger(decode(prepare("")));

    private static Logger debugLogger = GatedLogger.getLogger(decode(prepare("")));

    /**
     * Instance unique de cette classe.
     */
    private static DatabaseConnection instance = null;

    /**
     * Représente la connexion à la base.
     */
    private Connection connection = null;

    /**
     * Nom de la classe Java du Driver JDBC a utiliser.
     */
    String driverClass;

    /**
     * URL JDBC permettant d'atteindre la base.
     */
    String url;

    /**
     * Association des requêtes préparées à leur cle (chaine).
     */
    private HashMap<String, String> sqlByName = new HashMap<String, String>();

    private HashMap<String, PreparedStatement> statements = new HashMap<String, PreparedStatement>();

    private DatabaseConnection() {

    }

    /**
     * Constructeur.
     * @param driverClass Nom de la classe Java du Driver JDBC a utiliser.
     * @param url cf champ homonyme.
     */
    private DatabaseConnection(String driverClass, String url) {
        this.driverClass = driverClass;
        this.url = url;
    }

    /**
     * Retourne l'instance unique de cette classe.
     * @return l'instance unique de cette classe.
     */
    public static DatabaseConnection getInstance() {
        if (instance == null) {
            instance = new DatabaseConnection();
        }
        return instance;
    }

    /**
     * Retourne l'instance unique de cette classe.
     * @param driverClass Nom de la classe Java du Driver JDBC a utiliser.
     * @param url cf champ homonyme.
     * @return l'instance unique de cette classe.
     */
    public static DatabaseConnection getInstance(String driverClass, String url) {
        if (instance == null) {
            instance = new DatabaseConnection(driverClass, url);
        } else if (!java.util.Objects.equals(instance.driverClass, driverClass)
                || !java.util.Objects.equals(instance.url, url)) {
            // other driver or base: the next request connects with them
            instance.close();
            instance.driverClass = driverClass;
            instance.url = url;
        }
        return instance;
    }

    /**
     * Vérifie que DatabaseConnection n'est pas déconnecté, tente de reconnecter.
     * @throws SQLException
     */
    public void ensureConnected() throws SQLException {
        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[1], strings[33]);
        }

        try {
            if (!isConnected()) {
                connect();
            }
        } catch (SQLException e) {
            if (errorLogger.isLoggable(Level.WARNING)) {
                errorLogger.log(Level.WARNING, strings[7], new Object[]{strings[30], e, e.toString()});
            }
            throw new SQLException(strings[11]);
        } catch (Exception e) {
            if (errorLogger.isLoggable(Level.WARNING)) {
                errorLogger.log(Level.WARNING, strings[7], new Object[]{strings[29] + driverClass + strings[32], e, e.toString()});
            }
        }
        if (!isConnected()) throw new SQLException(strings[17]);

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[0], strings[33]);
        }
    }

    /**
     * Connecte la base de données.
     * @throws SQLException
     */
    public void connect() throws SQLException {
        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[1], strings[14]);
        }
        try {
            if (!isConnected()) {
                Class.forName(driverClass).newInstance();

                if (debugLogger.isLoggable(Level.FINE)) {
                    debugLogger.log(Level.FINE, strings[28] + url);
                }
                connection = DriverManager.getConnection(url);

                connection.setAutoCommit(true);

                if (debugLogger.isLoggable(Level.FINE)) {
                    debugLogger.log(Level.FINE, strings[31] + url);
                }

                prepareStatements();
            }
        } catch (SQLException e) {
            if (errorLogger.isLoggable(Level.WARNING)) {
                errorLogger.log(Level.WARNING, strings[7], new Object[]{strings[30], e, e.toString()});
            }
            throw e;
        } catch (Exception e) {
            if (errorLogger.isLoggable(Level.WARNING)) {
                errorLogger.log(Level.WARNING, strings[7], new Object[]{strings[29] + driverClass + strings[32], e, e.toString()});
            }
            throw new SQLException(e);
        }

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[0], strings[14]);
        }
    }

    /**
     * Teste la connexion.
     * @return Vrai si connecté, Faux sinon.
     * @throws SQLException
     */
    private boolean isConnected() throws SQLException {
        if ((connection == null) || (connection.isClosed())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return La connexion.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Ferme la connexion.
     */
    public void close() {
        try {
            if (!isConnected()) {
                return;
            }

            connection.close();
            connection = null;
        } catch (SQLException e) {
            if (errorLogger.isLoggable(Level.WARNING)) {
                errorLogger.log(Level.WARNING, strings[7], new Object[]{strings[34], e, e.getMessage()});
            }
        }
    }

    /**
     * Crée la liste des statements préparés.
     * @throws SQLException
     */
    public void prepareStatements() throws SQLException {
        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[1], strings[26]);
        }

        if (!isConnected()) {
            if (debugLogger.isLoggable(Level.FINE)) {
                debugLogger.log(Level.FINE, strings[27]);
            }
            throw new SQLException(strings[25]);
        }

        // Insertion des requetes dans les statements.
        for (Map.Entry<String, String> currentEntry : sqlByName.entrySet()) {
            String key = currentEntry.getKey();
            String sql = currentEntry.getValue();

            statements.put(key, connection.prepareStatement(sql));
        }

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[0], strings[26]);
        }
    }

    /**
     * Exécute un UPDATE / INSERT / DELETE.
     * @param sql La requête SQL à exécuter.
     * @return Le nombre de lignes affectées.
     * @throws SQLException
     */
    public int executeUpdate(String sql) throws SQLException {

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[1], strings[15]);
        }

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[18] + sql);
        }

        try {
            if (!isConnected()) {
                connect();
            }
        } catch (SQLException e) {
            if (errorLogger.isLoggable(Level.WARNING)) {
                errorLogger.log(Level.WARNING, strings[7], new Object[]{strings[14], e, e.toString()});
            }
            throw new SQLException(strings[11]);
        }

        if (!isConnected()) {
            throw new SQLException(strings[17]);
        }

        Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

        int rowCount;
        try {
            rowCount = stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
            debugLogger.log(Level.FINE, strings[16] + rowCount);
        } finally {
            stmt.close();
        }

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[0], strings[15]);
        }

        return rowCount;
    }

    /**
     * Retourne un enregistrement de la base de données.
     * @param sql La requête SQL à exécuter.
     * @return Un object Record contenant les données.
     * @throws SQLException
     */
    public MARBENl queryOne(String sql) throws SQLException {

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[1], strings[21]);
        }
        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[22] + sql);
        }

        MARBENl record = null;

        try {
            if (!isConnected()) {
                connect();
            }
        } catch (SQLException e) {
            if (errorLogger.isLoggable(Level.WARNING)) {
                errorLogger.log(Level.WARNING, strings[7], new Object[]{strings[14], e, e.toString()});
            }
            throw new SQLException(strings[11]);
        }

        if (!isConnected()) {
            throw new SQLException(strings[17]);
        }

        Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

        try {
            ResultSet resultSet = stmt.executeQuery(sql);

            if (resultSet.next()) {
                record = new MARBENl(resultSet.getString(column(resultSet, strings[8], 1)),
                        resultSet.getLong(column(resultSet, strings[13], 2)),
                        resultSet.getString(column(resultSet, strings[2], 3)),
                        resultSet.getString(column(resultSet, strings[4], 4)),
                        resultSet.getString(column(resultSet, strings[12], 5)),
                        resultSet.getInt(column(resultSet, strings[6], 6)),
                        resultSet.getBoolean(column(resultSet, strings[3], 7)));

                if (debugLogger.isLoggable(Level.FINER)) {
                    debugLogger.log(Level.FINER, strings[23], record.toString());
                }
            } else {
                if (debugLogger.isLoggable(Level.FINER)) {
                    debugLogger.log(Level.FINER, strings[24]);
                }
            }

            resultSet.close();
        } finally {
            stmt.close();
        }

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[0], strings[21]);
        }

        return record;
    }

    /**
     * Retourne une série d'enregistrements de la base de données.
     * @param sql La requête SQL à exécuter.
     * @return List d'Objects Record contenant les données.
     * @throws SQLException
     */
    public ArrayList queryList(String sql) throws SQLException {

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[1], strings[5]);
        }
        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[9] + sql);
        }

        ArrayList recordList = new ArrayList();

        try {
            if (!isConnected()) {
                connect();
            }
        } catch (SQLException e) {
            if (errorLogger.isLoggable(Level.WARNING)) {
                errorLogger.log(Level.WARNING, strings[7], new Object[]{strings[14], e, e.toString()});
            }
            throw new SQLException(strings[11]);
        }

        if (!isConnected()) {
            throw new SQLException(strings[17]);
        }

        Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

        try {
            ResultSet resultSet = stmt.executeQuery(sql);

            while (resultSet.next()) {
                MARBENl record = new MARBENl(resultSet.getString(column(resultSet, strings[8], 1)),
                        resultSet.getLong(column(resultSet, strings[13], 2)),
                        resultSet.getString(column(resultSet, strings[2], 3)),
                        resultSet.getString(column(resultSet, strings[4], 4)),
                        resultSet.getString(column(resultSet, strings[12], 5)),
                        resultSet.getInt(column(resultSet, strings[6], 6)),
                        resultSet.getBoolean(column(resultSet, strings[3], 7)));

                if (debugLogger.isLoggable(Level.FINER)) {
                    debugLogger.log(Level.FINER, strings[10], record.toString());
                }
                recordList.add(record);
            }

            resultSet.close();
        } finally {
            stmt.close();
        }

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[0], strings[5]);
        }

        return recordList;
    }

    /**
     * Recherche le nombre de lignes dans une table en fonction d'un paramètre "WHERE".
     * @param sql La requête SQL à exécuter.
     * @return Le nombre de lignes retournées.
     * @throws SQLException
     */
    public long count(String sql) throws SQLException {

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[1], strings[20]);
        }

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[19] + sql);
        }

        try {
            if (!isConnected()) {
                connect();
            }
        } catch (SQLException e) {
            if (errorLogger.isLoggable(Level.WARNING)) {
                errorLogger.log(Level.WARNING, strings[7], new Object[]{strings[14], e, e.toString()});
            }
            throw new SQLException(strings[11]);
        }

        if (!isConnected()) {
            throw new SQLException(strings[17]);
        }

        Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

        long rowCount;
        try {
            ResultSet resultSet = stmt.executeQuery(sql);
            resultSet.last();
            /*
             * Grâce au curseur de scroll défini à la création du statement, on place le curseur en
             * dernière ligne du ResultSet pour obtenir le nombre de lignes retournées,
             */
            rowCount = resultSet.getRow();

            resultSet.close();
        } finally {
            stmt.close();
        }

        if (debugLogger.isLoggable(Level.FINE)) {
            debugLogger.log(Level.FINE, strings[0], strings[20]);
        }
        return rowCount;
    }

    /**
     * Index de la colonne d'un champ de l'enregistrement : une étiquette vide ne peut nommer
     * aucune colonne, on lit alors la colonne de même rang (ordre du constructeur de MARBENl).
     */
    private static int column(ResultSet resultSet, String label, int rank) throws SQLException {
        if (label == null || label.isEmpty()) {
            return rank;
        }
        return resultSet.findColumn(label);
    }

    /**
     * @param b Vrai pour avoir autoCommit.
     * @throws SQLException
     */
    public void setAutoCommit(boolean b) throws SQLException {
        if (!isConnected()) throw new SQLException(strings[17]);
        connection.setAutoCommit(b);
    }

    /**
     * Transmet toutes les mises à jour liées à la connexion au SGBD.
     * @throws SQLException
     */
    public void commit() throws SQLException {
        if (!isConnected()) throw new SQLException(strings[17]);
        connection.commit();
    }

    /**
     * Annule toutes les mises à jour liées à la connexion au SGBD.
     * @throws SQLException
     */
    public void rollback() throws SQLException {
        if (!isConnected()) throw new SQLException(strings[17]);
        connection.rollback();
    }
    private static final String[] strings = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    private static char[] prepare(String s) {
        char[] a = s.toCharArray();
        if (a.length == 1) {
            a[0] ^= 'y';
        }
        return a;
    }

    private static String decode(char[] a) {
        for (int i = 0, top = a.length; i < top; ++i) {
            a[i] ^= switch (i%5) {
                case 0 -> 'P';
                case 1 -> 77;
                case 2 -> 22;
                case 3 -> 3;
                default -> 'y';
            };
        }
        return new String(a).intern();
    }
}

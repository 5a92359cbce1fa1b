/*
 * Stores JSON text in one SQLite table, catalogos, with rows keyed by an integer ID, through a
 * single shared helper instance. getInstance builds the helper from the application context on
 * first use and returns the same object afterwards. InicializarCatalogo, GuardarCatalogo and
 * ObtenerCatalogo work only on row 1, while GuardarJson and ObtenerJson take the row ID as op.
 * Both read methods return an empty string when the row is missing.
 */
package com.valbenix.evolution.app_cliente;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbLib extends SQLiteOpenHelper{

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "evol_db";
    private static DbLib mInstance = null;
    private Context ctx;
    String catalogos="catalogos";

    private DbLib(Context context) {
	    super(context,DATABASE_NAME, null, DATABASE_VERSION);
	    this.ctx=context;
    }

    public static DbLib getInstance(Context ctx) {

        if (mInstance == null) {
            // Uses the application context so the shared instance does not hold on to whichever
            // context made the first call.
            mInstance = new DbLib(ctx.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String CREATE_TABLE_CATALOGOS = "CREATE TABLE IF NOT EXISTS "+catalogos+"( ID INTEGER PRIMARY KEY, JSON TEXT )";

        db.execSQL(CREATE_TABLE_CATALOGOS);

    }

    /**
     * Any version increase drops catalogos and recreates it empty, so every stored JSON row is
     * lost when DATABASE_VERSION is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop table
        db.execSQL("DROP TABLE IF EXISTS "+catalogos);

        // Create tables again
        onCreate(db);
    }

    /**
     * Formats today's date with dashes as two-digit day, two-digit month and four-digit year,
     * using the default locale and time zone.
     */
    public String getDateNormal(){

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String date = dateFormat.format(new Date());
        return date;

    }

    /**
     * Insertar el catalogo generico con ID 1 y JSON vacio
     */
    public void InicializarCatalogo(){
        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues values=new ContentValues();

        values.put("ID", "1");
        values.put("JSON", "");

        // ID is the primary key, so a second call conflicts and insert returns -1 instead of
        // throwing, which leaves row 1 unchanged.
        db.insert(catalogos, null, values);
    }

    /**
     * Overwrites JSON in row 1 only. If InicializarCatalogo has not created that row, the update
     * matches nothing and the text is not stored.
     */
    public void GuardarCatalogo(String json){

        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues values=new ContentValues();

        values.put("JSON", json);

        db.update(catalogos, values, "ID = '1'", null);

    }

    public String ObtenerCatalogo(){

        SQLiteDatabase db=this.getWritableDatabase();
        String query="SELECT JSON FROM "+catalogos+" WHERE ID='1'";

        Cursor cursor=db.rawQuery(query, null);
        // Returns an empty string when row 1 does not exist.
        String json=cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();

        return json;
    }

    /**
     * Guardar json, actualiza si existe o crea si no existe
     */
    public void GuardarJson(String json,int op){

        SQLiteDatabase db=this.getWritableDatabase();
        ContentValues values=new ContentValues();

        // Looks the row up first to choose between update and insert. For example, op 5 with no
        // row inserts ID 5, and a later call with op 5 finds that row and updates its JSON.
        String query="SELECT ID FROM "+catalogos+" WHERE ID='"+op+"'";

        Cursor cursor=db.rawQuery(query, null);
        cursor.moveToFirst();

        values.put("JSON", json);

        if (cursor.getCount() > 0) {
            // Uses the ID read from the cursor, which moveToFirst has already placed on the
            // matching row.
            db.update(catalogos, values, "ID = " + cursor.getString(0), null);
        }else{
            values.put("ID", op);
            db.insert(catalogos, null, values);
        }
        cursor.close();

    }

    /**
     * Same lookup as ObtenerCatalogo but for the row whose ID is op; returns an empty string when
     * no such row exists.
     */
    public String ObtenerJson(int op){

        SQLiteDatabase db=this.getWritableDatabase();
        String query="SELECT JSON FROM "+catalogos+" WHERE ID='"+op+"'";

        Cursor cursor=db.rawQuery(query, null);
        String json=cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();

        return json;

    }

}

package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.Focus;
import com.velvivo.dao.FocusDao;

import de.greenrobot.dao.query.QueryBuilder;

public class FocusDBHelper {
  /**
   * Keeps one row per focusUserId, userId and type. A match has its id reused so update overwrites
   * it. Otherwise the row is inserted without a key so the database assigns one.
   */
  public static void insertOrUpdateFocus(Focus focus) {
    FocusDao dao = VelvivoApp.getInstance().getDaoSession().getFocusDao();
    QueryBuilder<Focus> fqb = dao.queryBuilder();
    fqb.where(FocusDao.Properties.FocusUserId.eq(focus.getFocusUserId()),FocusDao.Properties.UserId.eq(focus.getUserId()),FocusDao.Properties.Type.eq(focus.getType()));
    Focus f = fqb.unique();
    if(f!=null){
      focus.setId(f.getId());
      dao.update(focus);
    }else{
      dao.insertWithoutSettingPk(focus);
    }
  }
  
  /**
   * Deletes every focus row whose userId is getCurrentUserId, and its loaded entity from the session
   * cache: rows inserted next may get the same ids.
   */
  public static void deleteAllFocusInfoOfMine(){
      FocusDao dao = VelvivoApp.getInstance().getDaoSession().getFocusDao();
      QueryBuilder<Focus> fqb = dao.queryBuilder();
      fqb.where(FocusDao.Properties.UserId.eq(VelvivoApp.getCurrentUserId()));
      dao.deleteInTx(fqb.list());
  }
}

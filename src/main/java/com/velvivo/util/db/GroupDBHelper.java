/*
 * Reads and writes group data in the local greenDAO database through the app's DAO session. Class
 * groups come from a comma-separated id list kept in preferences. Each id is loaded from the
 * groups table, so getMyClassIds and getMyClassGroupIds follow the same path as getMyClassGroups.
 * Family groups come from a query on group type and owning user instead. Contact-to-group relation
 * rows are written only when a query first finds no matching row.
 */
package com.velvivo.util.db;

import com.velvivo.VelvivoApp;
import com.velvivo.dao.CgRel;
import com.velvivo.dao.CgRelDao;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class GroupDBHelper {

    /**
     * Returns an empty list when the preference is empty. For a value such as "12,15" it loads
     * groups 12 and 15 and drops any id with no stored row. Each piece must parse as a long, or
     * Long.parseLong throws.
     */
    public static List<Groups> getMyClassGroups(){
        List<Groups> groups = new ArrayList<Groups>();
        String managerGroupIds = PreferencesUtil.getString(VelvivoApp.getInstance(),
                PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
        if (!StringUtil.isEmptyOrCharNull(managerGroupIds)){
            String[] ids = managerGroupIds.split(",");
            GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
            for (String id:ids) {
                Groups g = groupsDao.load(Long.parseLong(id));
                if (g != null) {
                    groups.add(g);
                }
            }
        }
        return groups;
    }

    /**
     * Family groups are those of type "F" whose owner field equals the current user; no preference
     * list is involved.
     */
    public static List<Groups> getMyFamilyGroups(){
        GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
        QueryBuilder<Groups> gqb = groupsDao.queryBuilder();
        gqb.where(
                GroupsDao.Properties.GroupType.eq("F"),
                GroupsDao.Properties.MemberOf.eq(VelvivoApp.getCurrentUser())
        );
        return gqb.list();
    }

    /**
     * Uses the same preference list as getMyClassGroups and likewise skips ids with no stored
     * group, but each group's relation id is returned in its place.
     */
    public static List<String> getMyClassIds(){
        List<String> classIds = new ArrayList<String>();
        String managerGroupIds = PreferencesUtil.getString(VelvivoApp.getInstance(),
                PreferencesUtil.getKey("managerGroupIds"), "manager_group_info");
        if (!StringUtil.isEmptyOrCharNull(managerGroupIds)){
            String[] ids = managerGroupIds.split(",");
            GroupsDao groupsDao = VelvivoApp.getInstance().getDaoSession().getGroupsDao();
            for (String id:ids) {
                Groups g = groupsDao.load(Long.parseLong(id));
                if (g != null){
                    classIds.add(g.getRelationId());
                }
            }
        }
        return classIds;
    }

    /**
     * Gives each class group's primary key as text, in the same order as getMyClassGroups.
     */
    public static List<String> getMyClassGroupIds(){
        List<Groups> groups = getMyClassGroups();
        List<String> ids = new ArrayList<String>();
        for (Groups g : groups) {
            if (g != null) {
                ids.add(String.valueOf(g.getId()));
            }
        }
        return ids;
    }

    /**
     * Inserts the relation only when no row has the same contact id and group id, so calling it
     * twice for one pair stores one row. The key is not written back into cgRel.
     */
    public static void createContactsGroupRel(CgRel cgRel) {
        CgRelDao cgRelDao = VelvivoApp.getInstance().getDaoSession().getCgRelDao();
        QueryBuilder<CgRel> cqb = cgRelDao.queryBuilder();
        cqb.where(
                CgRelDao.Properties.ContactsId.eq(cgRel.getContactsId()),
                CgRelDao.Properties.GroupsId.eq(cgRel.getGroupsId())
        );
        List<CgRel> cs = cqb.list();
        if (cs==null||cs.size()==0){
            cgRelDao.insertWithoutSettingPk(cgRel);
        }
    }

    /**
     * The duplicate test here also compares the update flag, which createContactsGroupRel does
     * not. A pair already stored with another flag is therefore added again. Input items are
     * checked only against the database, not against each other, and all new rows are written in
     * one transaction.
     */
    public static void createContactsGroupRels(List<CgRel> cgRels) {
        List<CgRel> cs = new ArrayList<CgRel>();
        CgRelDao cgRelDao = VelvivoApp.getInstance().getDaoSession().getCgRelDao();
        for (CgRel c : cgRels) {
            QueryBuilder<CgRel> cqb = cgRelDao.queryBuilder();
            cqb.where(
                    CgRelDao.Properties.ContactsId.eq(c.getContactsId()),
                    CgRelDao.Properties.GroupsId.eq(c.getGroupsId()),
                    CgRelDao.Properties.UpdateFlag.eq(c.getUpdateFlag())
            );
            List<CgRel> cgRels1 = cqb.list();
            if (cgRels1==null||cgRels1.size()==0){
                cs.add(c);
            }
        }
        cgRelDao.insertOrReplaceInTx(cs);
    }

}

/*
 * Abstract base that opens a checkpoint index session and a checkpoint session for this host and
 * records checkpoint states in them. The constructor reduces the local host name to its lowercase
 * first label and builds the checkpoint file name. initialCheckPointSession then picks the
 * directory by the concrete class and opens both sessions. Every add or update mutates a
 * checkpoint and saves cps right away. Separately, an in-memory list of state checkpoints is
 * exposed through list-style delegators; it stays null until setOpatchCheckPointList is called.
 */
package oracle.opatchauto.gi.checkpoint;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OUIReplacer;
import oracle.opatch.SystemCall;
import oracle.opatchauto.gi.GILogger;
import oracle.opatchauto.gi.checkpoint.OPatchCheckPoint.StateLevel;
import oracle.opatchauto.gi.checkpoint.OPatchCheckPoint.StateStatus;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;

/**
 * Main class for checkpoint management
 *
 */
public abstract class OPatchCheckPointManager
{
    OPatchCheckPointSession   cps    = null;
    
    OPatchCheckPointIndexSession cpis = null;
    
    String chkPointLoc        = "";

    String sessionName = "";
    
    /**
     * Has no initial value, so every list delegator below throws until setOpatchCheckPointList has
     * stored a list.
     */
    private ArrayList<OPatchStateCheckPoint> opatchCheckPointList;
    
    protected OPatchCheckPointManager(String oracleHomePath, 
        String baseLoc, 
        String sessionName )
    
    {
        // On UnknownHostException the name stays empty. The file is then "ckptOPatch.xml" and the
        // directory suffix is "opatchauto_" with nothing after it.
        String localHostName = "";
        try
        {
            InetAddress address = InetAddress.getLocalHost();
            localHostName = address.getHostName().toLowerCase();           
            // Keeps only the first label: "Node1.Example.com" becomes "node1", giving
            // "ckptOPatch_node1.xml".
            if ( localHostName.indexOf(".") != -1 )
            {
                localHostName = localHostName.substring(0,localHostName.indexOf("."));
            }
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            GILogger.printStackTrace(e);
        }

        
        String checkPointName = "ckptOPatch" + (localHostName.equals("") ? "" : "_" + localHostName ) + ".xml";
      
        initialCheckPointSession( baseLoc, checkPointName, localHostName);

        // Assigned after initialCheckPointSession has run, so that method, even if overridden,
        // sees the empty default.
        this.sessionName  = sessionName;
        
    }
    //if child class is OPatchGIPatchingCheckPointManager then checkpoint goes under <baseLoc>/opatchauto_<hostname>/
    //else the checkpoint goes under <baseLoc>/opatch/<hostname>/
    protected void initialCheckPointSession(String baseLoc,String checkPointName,String nodeName)
    {
		// The index session is always created under baseLoc/opatchauto_<node>, even for managers
		// whose checkpoint file goes under baseLoc/opatch/<node>.
		String loc = baseLoc + File.separator + "opatchauto_" + nodeName;
        cpis = new OPatchCheckPointIndexSession(loc, "opatchconfig");
        // Exact class match: a subclass of OPatchGIPatchingCheckPointManager takes the else
        // branch.
        if(getClass().equals(OPatchGIPatchingCheckPointManager.class)){
        try 
        {
			// Only on non-Windows hosts running as root. The checkpoints/opatchconfig directory
			// and loc are handed recursively to the owner of baseLoc and that user's current
			// group. Any failure is rethrown unchecked and aborts construction.
			if (!OPatchEnv.isWindows() && OUIReplacer.isRootAccess(""))
			{
				String dir1 = loc + File.separator + "checkpoints"
						+ File.separator + "opatchconfig";
				String user = OUIReplacer.getFileOwnerInfo(baseLoc);
				String group = OiixEnvironmentOps
						.ssgetCurrentGroupOfUserux(user);
				SystemCall.chownRecurse(dir1, user, group);
				SystemCall.chownRecurse(loc, user, group);
			}
		} 
        catch (Exception e) {
			throw new RuntimeException("ERROR: ", e);
		}
         }
        else
        {
        	loc = baseLoc + File.separator + "opatch" + File.separator + nodeName;
        }
        // loc has already been chosen by class, so chkPointLoc is the full checkpoint file path
        // that getCheckPointSessionFile returns.
        chkPointLoc = loc + File.separator + checkPointName;
        cps = cpis.initCheckPointSession(chkPointLoc, null);
    }
    
    public OPatchCheckPointSession getOPatchCheckPointSession() 
    { 
        return this.cps;
    }
    
    public OPatchCheckPointIndexSession getOPatchCheckPointIndexSession() 
    {
       return this.cpis;
    }
    
    public String getCheckPointSessionFile()
    {
        return this.chkPointLoc;
    }
    
    /**
     * When no checkpoint with that name exists, this delegates to addCheckPoint, which also copies
     * properties and level. An existing one only has its state changed before the session is
     * saved.
     */
    public void updateCheckPointState(OPatchStateCheckPoint opatchCheckPoint, StateStatus status)
    {
        StringBuffer buff = new StringBuffer("OPatchCheckPointManager::updateCheckPointState() called ");
        GILogger.debug(buff);
       
        
        OPatchCheckPoint cp = cps.getCheckpoint(opatchCheckPoint.getCheckPointName());
        if (cp == null)
        {
            addCheckPoint(opatchCheckPoint,status);
        } else
        {
            cp.setCheckPointState(status);
            cps.saveCheckPointSession();
        }
    }
    
    public void addCheckPoint(OPatchStateCheckPoint opatchCheckPoint)
    {
        addCheckPoint( opatchCheckPoint, null );
    }
        
    /**
     * Reuses a stored checkpoint of the same name instead of creating a second one. A null status
     * means START. Each property is copied as an OPatchCheckPointProperty, then the level is set
     * and the session saved.
     */
    public void addCheckPoint(OPatchStateCheckPoint opatchCheckPoint, 
                              StateStatus status  )
    {
        StringBuffer buff = new StringBuffer("OPatchCheckPointManager::addCheckPoint() called ");
        buff.append("\nAdding checkpoint [ " + opatchCheckPoint.getCheckPointName() + " ] ");
        GILogger.debug(buff);
        
            
        OPatchCheckPoint cp = cps.getCheckpoint(opatchCheckPoint.getCheckPointName());
        if ( cp == null )
        {
            buff = new StringBuffer("Current checkpoint does not exist in checkpoint file. ");
            GILogger.debug(buff); 
                        
            cp = new OPatchCheckPoint( opatchCheckPoint );
        }       
        
        if (status == null) 
            cp.setCheckPointState(StateStatus.START);
        else        
            cp.setCheckPointState(status);
    
            
        Properties props = opatchCheckPoint.getProperties();
        for (Iterator<Object> iter = props.keySet().iterator(); iter.hasNext();)
        {
            String key = iter.next().toString();
            Object value = props.get(key);
            cp.addCheckPointProperty(new OPatchCheckPointProperty(key, value));
        }
        cp.setCheckPointLevel(opatchCheckPoint.getStateLevel());
        cps.addCheckPoint(cp);

        cps.saveCheckPointSession();
   
    }
    
    /**
     * Always builds a new MAJOR checkpoint without looking up the name first.
     */
    public void addCheckPoint(String checkPointName, StateStatus status, String desc)
    {
        OPatchCheckPoint cp = new OPatchCheckPoint( checkPointName, StateLevel.MAJOR, desc );
        if (status == null)
            cp.setCheckPointState(StateStatus.START);
        else 
            cp.setCheckPointState(status);
        cps.addCheckPoint( cp );
        
        cps.saveCheckPointSession();
    }
    
    /**
     * Adds a child checkpoint under an existing parent checkpoint
     *  
     */
    public void addChildCheckPoint( OPatchStateCheckPoint parentCheckPoint, OPatchStateCheckPoint checkPoint )
    {
        // The parent must already be in the session; otherwise this throws before anything
        // changes. The child gets the properties but no state.
        OPatchCheckPoint cp = cps.getCheckpoint(parentCheckPoint.getCheckPointName());
        if (cp == null)
            throw new RuntimeException( "The parent checkpoint \""+ parentCheckPoint.getCheckPointName() +"\" does not exist in checkpoint file" );
        
        OPatchCheckPoint ccp = new OPatchCheckPoint(checkPoint);
        cp.addChildCheckPoint(ccp);
    
        Properties props = checkPoint.getProperties();
        for (Iterator<Object> iter = props.keySet().iterator(); iter.hasNext();)
        {
            String key = iter.next().toString();
            Object value = props.get(key);
            ccp.addCheckPointProperty(new OPatchCheckPointProperty(key, value));
        }
        
        cps.saveCheckPointSession();
    }
    
    public boolean existsCheckpoint( OPatchStateCheckPoint checkpoint )
    {       
        return ( cps.getCheckpoint(checkpoint.getCheckPointName()) != null );
    }
    
    
    /**
     * Returns false for an absent checkpoint instead of failing on the second lookup.
     */
    public boolean isSuccessStatus( OPatchStateCheckPoint checkpoint )
    {
        if ( !existsCheckpoint( checkpoint ) )
            return false;
        
        OPatchCheckPoint cp = cps.getCheckpoint(checkpoint.getCheckPointName());
               
        return ( cp.getCheckPointState() == StateStatus.SUCCESS );       
    }
    
    /**
     * Any Throwable is swallowed. If closing the checkpoint session throws, the index session is
     * left open.
     */
    public void closeAllCheckPointSession()
    {   
        try
        {
          closeCheckPointSession();
          closeCheckPointIndexSession();
        } catch( Throwable t ) {}
    }
    
    public void closeCheckPointSession()
    {       
        // Closes the session only when it reports a non-null checkpoint collection.
        if ( cps.getAllCheckPoints() != null )
            cps.closeCheckPointSession();
    }
    
    public void closeCheckPointIndexSession()
    {     
        cpis.closeCheckPointIndexSession();
    }
    
    public ArrayList<OPatchStateCheckPoint> getOpatchCheckPointList()
    {
        return this.opatchCheckPointList;
    }
    
    public OPatchStateCheckPoint getOpatchCheckPointList(int i)
    {
        return this.opatchCheckPointList.get(i);
    }
    
    public Iterator<OPatchStateCheckPoint> opatchCheckPointListIterator() 
    {
        return this.opatchCheckPointList.iterator();
    }

    public boolean isOpatchCheckPointListEmpty()
    {
        return this.opatchCheckPointList.isEmpty();
    }

    public boolean containsOpatchCheckPointList( OPatchStateCheckPoint oPatchCheckPoint)
    {
        return this.opatchCheckPointList.contains(oPatchCheckPoint);
    }

    public boolean containsAllOpatchCheckPointList(Collection<OPatchStateCheckPoint> opatchCheckPointList)
    {
        return this.opatchCheckPointList.containsAll(opatchCheckPointList);
    }

    public int opatchCheckPointListSize()
    {
        return this.opatchCheckPointList.size();
    }

    public OPatchStateCheckPoint[] opatchCheckPointListToArray()
    {
        return this.opatchCheckPointList.toArray(new  OPatchStateCheckPoint[this.opatchCheckPointList.size()]);
    }

    public OPatchStateCheckPoint[] opatchCheckPointListToArray(OPatchStateCheckPoint[] opatchCheckPointList)
    {
        return this.opatchCheckPointList.toArray(opatchCheckPointList);
    }

    public void addOpatchCheckPointList(int index, OPatchStateCheckPoint oPatchCheckPoint)
    {
         this.opatchCheckPointList.add(index, oPatchCheckPoint);
    }
    public boolean addOpatchCheckPointList(OPatchStateCheckPoint oPatchCheckPoint)
    {
        return this.opatchCheckPointList.add(oPatchCheckPoint);
    }

    public Object removeOpatchCheckPointList(int index)
    {
        return this.opatchCheckPointList.remove(index);
    }

    public boolean removeOpatchCheckPointList(OPatchStateCheckPoint oPatchCheckPoint)
    {
        return this.opatchCheckPointList.remove(oPatchCheckPoint);
    }
  
    public void clearOpatchCheckPointList()
    {
        this.opatchCheckPointList.clear();
    }
	
   /**
    * Stores the caller's list reference, so the add and remove delegators above change that same
    * list.
    */
   public void setOpatchCheckPointList(ArrayList<OPatchStateCheckPoint> opatchCheckPointList)
    {
        this.opatchCheckPointList=opatchCheckPointList;
    }
}

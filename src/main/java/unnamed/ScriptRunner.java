package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ScriptRunner implements Runnable, CommandListener, DataListener {
  public ItemListScreen screen;
  public Snapshot state = new Snapshot(null);
  
  private String pageUrl;
  private boolean succeeded = true;
  
  private byte[] code;
  private int[] instrOffsets;
  
  private int[]     intSlots;
  private String[]  stringSlots;
  private JsonObject[] objSlots;
  private String[]  constants;
  
  private Stack stateStack = new Stack();
  private Object lock;
  private volatile boolean[] runFlag = new boolean[] {true};
  private Graphics graphics;
  
  private ContextHolder itemHandler;
  private ContextHolder focusHandler;
  private ContextHolder unfocusHandler;
  private ContextHolder stateChangeHandler;
  private ContextHolder inputFinishedHandler;

  private int keyIndex     = -1;
  private int touchIndex   = -1;
  private int paintIndex   = -1;
  private int msgBoxIndex  = -1;
  private int progressIndex  = -1;
  private int showMenuIndex = -1;
  private int leaveIndex = -1;
  private int imagesLoadedIndex = -1;
  private int pushIndex = -1;

  private ScriptRunner keyHandler = null;
  private ScriptRunner touchHandler = null;
  private ScriptRunner paintHandler = null;
  private ScriptRunner msgBoxHandler = null;
  private ScriptRunner progressHandler = null;
  private ScriptRunner showMenuHandler = null;
  private ScriptRunner leaveHandler = null;
  private ScriptRunner imagesLoadedHandler = null;
  private ScriptRunner pushHandler = null;
    
  public ScriptRunner(ScriptRunner other) {
    if (other != null) {
      screen = other.screen;
      pageUrl = other.pageUrl;
      code = other.code;
      instrOffsets = other.instrOffsets;
      intSlots = other.intSlots;
      stringSlots = other.stringSlots;
      objSlots = other.objSlots;
      constants = other.constants;
      lock = other.lock;
      runFlag = other.runFlag;
    }
  }

  public ScriptRunner(ItemListScreen screen, InputStream is) throws IOException {
    this.screen = screen;
    pageUrl = screen.getPageUrl();
    lock = new Object();
    load(is);
  }

  // Layout: version, slot counts, string constants, instructions
  // (opcode, operand count, variable-length operands), optional object constants.
  public final void load(final InputStream is) throws IOException {
    int version = StreamUtil.readCount(is);   
    if (version != 1) {      
      instrOffsets = new int[0]; // nothing to run
      return;
    }

    int nNumRegs = StreamUtil.readCount(is);
    int nStrRegs = StreamUtil.readCount(is);
    
    intSlots = new int[nNumRegs];
    stringSlots = new String[nStrRegs];
    StringUtil.clearArray(stringSlots);

    int numStrings = StreamUtil.readCount(is);
    constants = new String[numStrings];
    for (int i = 0; i < numStrings; ++i) {
      byte[] strData = StreamUtil.readBytes(is);
      
      constants[i] = StringUtil.orEmpty(StringUtil.fromBytes(strData));
    }

    int ic = StreamUtil.readInt(is);
    ByteArrayOutputStream codeStream = new ByteArrayOutputStream();
    int offset = -1;
    
    instrOffsets = new int[ic];
    for (int i = 0; i < ic; ++i) {
      int opcode = is.read();
      codeStream.write(opcode);
      instrOffsets[i] = ++offset;
      int n = is.read();
      codeStream.write(n);
      ++offset;
      for (int j = 0; j < n; ++j) {
        int c;
        // operands continue while the high bit is set
        do {
          c = is.read();
          if (c < 0)
            throw new java.io.EOFException();
          codeStream.write(c);
          ++offset;
        } while ((c & 0x80) != 0);
      }
    }

    code = codeStream.toByteArray();
    codeStream.close();

    if (MORANGE.instance.debug) {
      System.gc();
      long tmpRuntime = Runtime.getRuntime().freeMemory();
      MORANGE.log("FMO1: " + tmpRuntime);
    }
    
    if (is.available() > 0) {
      int nObjRegs = StreamUtil.readCount(is);		
      objSlots = new JsonObject[nObjRegs];
      
      for (int i = 0; i < nObjRegs; ++i) {
         byte[] strData = StreamUtil.readBytes(is);
         String jSrc = StringUtil.fromBytes(strData);
         objSlots[i] = new JsonObject(jSrc);
      }
    }

    if (MORANGE.instance.debug) {
      System.gc();
      long tmpRuntime = Runtime.getRuntime().freeMemory();
      MORANGE.log("FMO2: " + tmpRuntime);
    }
  }
  
  public final void cancel() {
    runFlag[0] = false;
    
    synchronized (lock) {
        lock.notifyAll();      
      }
  }

  private synchronized void pushState() {
    stateStack.push(state);
    state = new Snapshot(state);
  }
  
  private synchronized void popState() {
    if (!stateStack.empty()) {
      state = (Snapshot) stateStack.pop();
    }
  }
  
  // Runs until the end, the first error or a five minute limit.
  public final void executeAll() {
    long startTime = System.currentTimeMillis();
    if (MORANGE.instance.debug)
      MORANGE.log("OL1 " + pageUrl);
    int[] ops = new int[8];
    int[] ip = new int[] {0};    
    int fm = 0;
    
    try {
      while (state.count < instrOffsets.length) {
        if (System.currentTimeMillis() - startTime >= 300000)
          break;
        try {
          int i = instrOffsets[state.count];
          ops[0] = code[i++];
          fm = code[i++];
          ip[0] = i;
          
          for (int ic = 1; ic <= fm; ++ic) {
            int nfm = StreamUtil.readVarInt(code, ip);
            
            ops[ic] = nfm;
          }
          
          execute(ops);
          
        } catch (Throwable err) {
          MORANGE.log("OL.error: " + err + " " + formatOp(ops, fm, constants));
          break;
        }
      }
    } finally {
      if (MORANGE.instance.debug)
        MORANGE.log("OL2 " + pageUrl + " " + (System.currentTimeMillis() - startTime) + " ms");
    }
  }

  public void run() {
    long startTime = System.currentTimeMillis();
    if (MORANGE.instance.debug)
      MORANGE.log("VS1 " + pageUrl);
    
    int[] ops = new int[8];
    int[] ip = new int[] {0};
    int fm = 0;
    
    succeeded = true;
    while (state.count < instrOffsets.length) { 
      try {
        int i = instrOffsets[state.count];
        ops[0] = code[i++];
        fm  = code[i++];
        ip[0] = i;
        
        for (int ic = 1; ic <= fm; ++ic) {
          ops[ic] = StreamUtil.readVarInt(code, ip);
        }
        
        execute(ops);

    		if(MORANGE.instance.suspended) {
    			try { 
    				Thread.sleep(100); 
    			} catch(Exception ex) {}
    		}
        
      } catch (Throwable err) {
        String msg = "VEr: " + err;
        try {
          msg += (" " + formatOp(ops, fm, constants));
        } catch (Exception ex) {
          MORANGE.log("VEr1: " + ex);
        }
        MORANGE.log(msg);
        
        if(screen.hasFixedTitlePane()) {
        	Screen.manager.displayManager.addCommandWithFlags(msg, 1);
        }
        succeeded = false; 
        break;
      }
      if (!runFlag[0]) {
        succeeded = false;        
        break;
      }
    }

    if (MORANGE.instance.debug)
      MORANGE.log("VS2 " + pageUrl + " " +
                  (System.currentTimeMillis() - startTime) + " ms" + " " + succeeded);
  }

  private int  getInt(int index)           { return state.values[index]; }
  private void setInt(int index, int val)         { state.values[index] = val; }
  private String getStr(int index)         { return state.labels[index]; }
  private void setStr(int index, String val)      { state.labels[index] = StringUtil.orEmpty(val); }
  private JsonObject getObj(int index)          { return state.slots[index]; }
  private void setObj(int index, JsonObject val)  { state.slots[index] = val; }
  
  public final void jumpToEnd() {    
    state.count = (instrOffsets.length - 1);
  }
    
  private void execute(int[] ops) throws Exception {
    
    switch (ops[0]) {
      case 0: // halt
          jumpToEnd();
          break;
          
      case 1: // push state
          pushState();
          break;
          
      case 2: // pop state
          popState();
          break;
          
      case 3: { // pop state, keep position
          int oldCount = state.count;
          popState();
          state.count = oldCount;
          break;
      }
          
      case 4:
          setInt(ops[1], getInt(ops[2]) + getInt(ops[3]));
          break;
          
      case 5:
          setInt(ops[1], getInt(ops[2]) - getInt(ops[3]));
          break;
          
      case 6:
          setInt(ops[1], getInt(ops[2]) * getInt(ops[3]));
          break;
          
      case 7:
          setInt(ops[1], getInt(ops[2]) / getInt(ops[3]));
          break;
          
      case 8:
          setInt(ops[1], getInt(ops[2]) % getInt(ops[3]));
          break;
          
      case 9:
          setInt(ops[1], getInt(ops[2]) << getInt(ops[3]));
          break;
          
      case 10:
          setInt(ops[1], getInt(ops[2]) >> getInt(ops[3]));
          break;

      case 11:
          setInt(ops[1], getInt(ops[2]) & getInt(ops[3]));
          break;
          
      case 12:
          setInt(ops[1], getInt(ops[2]) | getInt(ops[3]));
          break;
          
      case 13:
          setInt(ops[1], getInt(ops[2]) ^ getInt(ops[3]));
          break;
          
      case 14:
          setInt(ops[1], ~getInt(ops[2]));
          break;
          
      case 15: // load number
          setInt(ops[1], ops[2]);
          break;

      case 16: // load string constant
          setStr(ops[1], constants[ops[2]]);
          break;

      case 17: { // swap numbers
          int temp = getInt(ops[1]);
          setInt(ops[1], getInt(ops[2]));
          setInt(ops[2], temp);
        }
        break;

      case 18: { // swap strings
          String temp = getStr(ops[1]);
          setStr(ops[1], getStr(ops[2]));
          setStr(ops[2], temp);
        }
        break;

      case 19: 
          setInt(ops[1], getInt(ops[2]));
          break;
          
      case 20:
          setStr(ops[1], getStr(ops[2]));
          break;

      case 21:
          setInt(ops[1], intSlots[ops[2]]);
          break;
          
      case 22:
          intSlots[ops[1]] = getInt(ops[2]);
          break;
          
      case 23:
          setStr(ops[1], stringSlots[ops[2]]);
          break;

      case 24:
          stringSlots[ops[1]] = getStr(ops[2]);
          break;

      case 25: {
          FormItem2 item = screen.getItemByName(getStr(ops[2]));
          if (item != null)
            setInt(ops[1], item.getIntProperty(getStr(ops[3])));
           
        } break;
        
      case 26: {
          FormItem2 item = screen.getItemByName(getStr(ops[1]));
          if (item != null)
            item.setIntProperty(getStr(ops[2]), getInt(ops[3]));
          
        } break;

      case 27: {
          FormItem2 item = screen.getItemByName(getStr(ops[2]));
          if (item != null)
            setStr(ops[1], item.getStringProperty(getStr(ops[3])));
          
        } break;
        
      case 28: {
          FormItem2 item = screen.getItemByName(getStr(ops[1]));
          if (item != null)
              item.setStringProperty(getStr(ops[2]), getStr(ops[3]));
          
        } break;

      case 29: {
          FormItem2 item = screen.getItemAt(getInt(ops[2]));
          if (item != null)
            setInt(ops[1], item.getIntProperty(getStr(ops[3])));
          
        } break;
        
      case 30: {
          FormItem2 item = screen.getItemAt(getInt(ops[1]));
          if (item != null)
            item.setIntProperty(getStr(ops[2]), getInt(ops[3]));
          
        } break;

      case 31: {
          FormItem2 item = screen.getItemAt(getInt(ops[2]));
          if (item != null)
            setStr(ops[1], item.getStringProperty(getStr(ops[3])));
          
        } break;
        
      case 32: {
          FormItem2 item = screen.getItemAt(getInt(ops[1]));
          if (item != null)
              item.setStringProperty(getStr(ops[2]), getStr(ops[3]));
            
        } break;
        
      // conditional jumps
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38: {
          int left  = getInt(ops[2]);
          int right = getInt(ops[3]);
          boolean test = false;
          switch (ops[0]) {
            case 33: test = (left == right); break;
            case 34: test = (left != right); break;
            case 35: test = (left < right); break;
            case 36: test = (left <= right); break;
            case 37: test = (left > right); break;
            case 38: test = (left >= right); break;
          }
          if (test)
            state.count = ops[1] - 1;
        } break;
        
      case 39: // jump
          state.count = ops[1] - 1;
          break;
          
      case 40: // sleep
    	  try { Thread.sleep(getInt(ops[1])); } catch (Exception ex) { }
    	  break;
    	  
      case 41: // call
          pushState();
          state.count = ops[1] - 1;
          break;
          
      case 42: // return, keeping slot 0 of each kind
        try {
          int savedRegister = state.values[0];
          String savedString = state.labels[0];
          JsonObject savedItem = state.slots[0];

          if (stateStack.empty()) // a return without a call ends the script
            throw new java.util.EmptyStackException();
          popState();
          
          state.values[0] = savedRegister;
          state.labels[0] = savedString;
          state.slots[0] = savedItem;
          
        } catch (Exception ex) {
          jumpToEnd();
        }
        break;

      case 43: {
          dispatchApi(getStr(ops[1]), ops[2], ops[3], 0);
        } break;
        
      case 44:
          setStr(ops[1], String.valueOf(getInt(ops[2])));
          break;
          
      case 45:
          setInt(ops[1], StringUtil.parseInt(getStr(ops[2]), 10, 0));
          break;

      case 46:
          setInt(ops[1], getStr(ops[2]).length());
          break;
          
      case 47:
          setInt(ops[1], getStr(ops[2]).compareTo(getStr(ops[3])));
          break;
          
      case 48: {
          String str = getStr(ops[2]);
          int start = getInt(ops[3]);
          int end   = getInt(ops[4]);
          String substring = null;
          if (end > 0)
            substring = str.substring(start, start + end);
          else
            substring = str.substring(start);
          
          setStr(ops[1], substring);
        } break;
        
      case 49:
          setStr(ops[1], getStr(ops[2]) + getStr(ops[3]));
          break;
          
      case 50:
          setStr(ops[1], StringUtil.replace(getStr(ops[2]), getStr(ops[3]), getStr(ops[4])));
          break;
          
      case 51:
          synchronized (lock) {
            try {
              lock.wait(getInt(ops[1]));
            } catch (Exception ignore) { }
          }
          break;
          
      case 52: { // run from an address in a new thread
          int n = ops[1];
          ScriptRunner tr = new ScriptRunner(this);
          tr.state.count = n;
          Thread t = new Thread(tr);
          t.start();
        } break;

      case 53:
          setInt(ops[1], ops[2]);
          break;

      case 54:
          setStr(ops[1], StringUtil.trim(getStr(ops[2])));
          break;
          
      case 55:
          setObj(ops[1], objSlots[ops[2]]);
          break;
          
      case 56:
          objSlots[ops[1]] = getObj(ops[2]);
          break;
          
      case 57:
          setObj(ops[1], getObj(ops[2]));
          break;
          
      case 58: {
          JsonObject temp = getObj(ops[1]);
          setObj(ops[1], getObj(ops[2]));
          setObj(ops[2], temp);
        } break;
        
      case 59:
          setInt(ops[1], (getObj(ops[2]) == getObj(ops[3]) ? 0 : -1));
          break;
          
      case 60:
          setInt(ops[1], getObj(ops[2]).size());
          break;
          
      case 61:
          setStr(ops[1], getObj(ops[2]).toString());
          break;
          
      case 62:
          setObj(ops[1], new JsonObject(getStr(ops[2])));
          break;
          
      case 63:
          setInt(ops[1], (getObj(ops[2]).hasKey(getStr(ops[3])) ? 1 : 0));
          break;

      case 64: {
            JsonObject objA = getObj(ops[4]);
            String key = getStr(ops[5]);
          Object[] objB = (Object[]) objA.getEntry(key);
          if (objB == null) {
            String msg = "AGKNull: K=" + key + " A=" + objA.toString();
            MORANGE.log(msg);
            throw new Exception(msg);
          }
          Object val = objB[1];
          storeValue(ops[1], ops[2], ops[3], val, true);
        } break;
        
      case 65: {
          JsonObject objT = getObj(ops[1]);
          String key = getStr(ops[2]);
          int s1 = ops[3];
          int n1 = ops[4];
          int o1 = ops[5];

          if (s1 >= 0) { objT.put(key, getStr(s1)); break; }
          if (n1 >= 0) { objT.put(key, new Integer(getInt(n1))); break; }
          if (o1 >= 0) { objT.put(key, getObj(o1)); break; }

        } break;
        
      case 66: {
          JsonObject objA = getObj(ops[5]);
          int i = getInt(ops[6]);
          Object[] objB = objA.getEntryAt(i);
            
          if (objB == null) {
            MORANGE.log("AGINull: I=" + i + " A=" + objA.toString());
            throw new Exception("AGINull: I=" + i + " A=" + objA.toString());
          }
          if (ops[4] >= 0) {
            if (objB[0] == null) {
              MORANGE.log("AGIKNull: I=" + i + " A=" + objA.toString());
              throw new Exception("AGIKNull: I=" + i + " A=" + objA.toString());
            }
            setStr(ops[4], (String) objB[0]);
          }

          storeValue(ops[1], ops[2], ops[3], objB[1], (ops[4] < 0));
        } break;

      case 67: {
          JsonObject objA = getObj(ops[1]);
          int i = getInt(ops[2]);
          int s3 = ops[3];
          int n3 = ops[4];
          int o3 = ops[5];
           
          if (s3 >= 0) { objA.setAt(i, getStr(s3)); break; }
          if (n3 >= 0) { objA.setAt(i, new Integer(getInt(n3))); break; }
          if (o3 >= 0) { objA.setAt(i, getObj(o3)); break; }

        } break;
        
      case 68: {
          getObj(ops[1]).removeAt(getInt(ops[2]));
        } break;
      case 69:
          getObj(ops[1]).remove(getStr(ops[2]));
          break;

      case 70: {
          JsonObject objA = getObj(ops[1]);
          int s3 = ops[2];
          int n3 = ops[3];
          int o3 = ops[4];
           
          if (s3 >= 0) { objA.add(getStr(s3)); break; }
          if (n3 >= 0) { objA.add(new Integer(getInt(n3))); break; }
          if (o3 >= 0) { objA.add(getObj(o3)); break; }

        } break;
        
      case 71: {
          JsonObject objA = getObj(ops[1]);
          int i = getInt(ops[2]);
          int s3 = ops[3];
          int n3 = ops[4];
          int o3 = ops[5];
          
          if (i < 0)
            break;
          
          if (s3 >= 0) { objA.insertAt(i, getStr(s3)); break; }
          if (n3 >= 0) { objA.insertAt(i, new Integer(getInt(n3))); break; }
          if (o3 >= 0) { objA.insertAt(i, getObj(o3)); break; }

        } break;
        
      case 72: {
          JsonObject objA = getObj(ops[2]);
          String key = getStr(ops[3]);
          int nType = JsonObject.typeOf(objA.getEntry(key));
          setInt(ops[1], nType);
          
        } break;

      case 73: {
          JsonObject objA = getObj(ops[2]);
          int i = getInt(ops[3]);
          int nType = JsonObject.typeOf(objA.getEntryAt(i));
          setInt(ops[1], nType);
          
        } break;       
        
      case 74: {
          int ms = getInt(ops[1]);
          String userKey = getStr(ops[2]);
          if (userKey != null) {
            synchronized (userKey) {
              try {
                userKey.wait(ms);
              } catch (Exception ex) { }
            }
          }
        } break;
        
      case 75: {
          String userKey = getStr(ops[1]);
          if (userKey != null)
            synchronized (userKey) {
            userKey.notifyAll();
          }
        } break;
        
      case 76: {
          JsonObject objA = getObj(ops[2]);
          int i = getInt(ops[3]);
          Object[] objB = objA.getEntryAt(i);
          if (objB == null) {
            MORANGE.log("AHKINull: I=" + i + " A=" + objA.toString());
            throw new Exception("AHKINull: I=" + i + " A=" + objA.toString());
          }
          setInt(ops[1], ((objB[0] != null) ? 1 : 0));
        } break;

      case 77: // call to an address held in a number slot
          pushState();
          state.count = getInt(ops[1]) - 1;
          break;

      case 78:
          setInt(ops[1], 
                 getStr(ops[2]).regionMatches((getInt(ops[4]) == 1), getInt(ops[5]),
                                              getStr(ops[3]), getInt(ops[6]), getInt(ops[7])) ? 1 : 0); 
          break;
              
      case 79:
          if (getInt(ops[5]) == 1)
            setInt(ops[1], StringUtil.indexOfIgnoreCase(getStr(ops[2]), 
                            getStr(ops[3]), getInt(ops[4])));
          else
            setInt(ops[1], getStr(ops[2]).indexOf(getStr(ops[3]), getInt(ops[4])));
          break;
          
      case 80:
          if (getInt(ops[3]) == 1)
            setStr(ops[1], getStr(ops[2]).toUpperCase());
          else
            setStr(ops[1], getStr(ops[2]).toLowerCase());
          break;

      case 81: {
          String api = getStr(ops[1]);
          dispatchApi(api, ops[2], ops[3], ops[4]);
        } break;
        
      case 82: { // run from an address in a new thread with a string argument
          int n = ops[1];
          String param = getStr(ops[2]);
          ScriptRunner tr = new ScriptRunner(this);
          tr.state.count = n;
          tr.state.labels[0] = param;
          Thread t = new Thread(tr);
          t.start();
        } break;
        
      default: break;
        
    }
    
    state.count++;
  }
  
  private void storeValue(int stringDest, int intDest, int jsonDest, Object val, boolean alwaysStore) {
    if (val instanceof String) {
      if ((stringDest >= 0) || alwaysStore) {
        setStr(stringDest, (String) val);
      }
     
    } else if (val instanceof Integer) {
      if ((intDest >= 0) || alwaysStore) {
        setInt(intDest, ((Integer)val).intValue());
      }
    
    } else if (val instanceof JsonObject) {
      if ((jsonDest >= 0) || alwaysStore) {
        setObj(jsonDest, (JsonObject)val);
      }
    }
  }

  private static int mapErrorCode(int e) {
    switch (e) {
      case 1  : return -1;
      case 2  : return -3;
      case 5  : return -4;
      case 6  : return -2;
      case 8  : return -5;
      default : return  0;							
    }
  }

  // Returns true when the script handled the event.
  public final boolean dispatchKey(int keyIdx, int extra, String keyName)
  {
    boolean  ret = false;
    if (keyIndex >= 0) {
      keyHandler.jumpToEnd();
      keyHandler.state.count = keyIndex;

      int key = mapErrorCode(extra);
      keyHandler.state.values[0] = ((keyIdx <= 0) || (key != 0)) ? key : keyIdx;
      keyHandler.state.values[1] = extra;
      keyHandler.state.labels[0] = keyName;
      keyHandler.run();
      synchronized (lock) {
        lock.notifyAll();
      }
      ret = !keyHandler.succeeded || (keyHandler.state.values[0] != 0);
    }
    return ret;
  }

  public final boolean dispatchTouch(int mode, int index, int event, int x, int y) {
    boolean  ret = false;
    if (touchIndex >= 0) {
	  touchHandler.jumpToEnd();
	  touchHandler.state.count = touchIndex;
	    touchHandler.state.values[0] = mode;
	    touchHandler.state.values[1] = index;
	    touchHandler.state.values[2] = event;
	    touchHandler.state.values[3] = x;
	    touchHandler.state.values[4] = y;
	    touchHandler.run();
	    synchronized (lock) {
	        lock.notifyAll();
	      }
	      ret = !touchHandler.succeeded || (touchHandler.state.values[0] != 0);
	    }
	    return ret;    
  }
  
  // Looks up the handler by item name, falling back to the "" entry.
  private static boolean dispatchItem(ContextHolder ich, Object lock, ItemListScreen screen, FormItem2 item) {
    if (ich == null || ich.content == null || item == null) {
      return false;
    }
    Integer op = (Integer) ich.attributes.get(StringUtil.orEmpty(item.name));
    if (op == null) {
      op = (Integer) ich.attributes.get("");
    }
    if (op == null) {
      return false;
    }
    int index = op.intValue();
    
    if (index >= 0) {
      ich.content.jumpToEnd();
      ich.content.state.count = index;
      ich.content.state.labels[0] = item.name;
      ich.content.state.values[0] = screen.items.indexOf(item);
      ich.content.run();
      synchronized (lock) {
        lock.notifyAll();
      }
      return !ich.content.succeeded || (ich.content.state.values[0] != 0);
    }
    return false;
	}
  
  public final boolean fireItem(FormItem2 item) {
    return dispatchItem(itemHandler, lock, screen, item);
  }
  public final boolean fireFocus(FormItem2 item) {
    return dispatchItem(focusHandler, lock, screen, item);
  }
  public final boolean fireUnfocus(FormItem2 item) {
    return dispatchItem(unfocusHandler, lock, screen, item);
  }  
  public final boolean fireStateChange(FormItem2 item) {
    return dispatchItem(stateChangeHandler, lock, screen, item);
  }  
  public final boolean fireInputFinished(FormItem2 item) {
    return dispatchItem(inputFinishedHandler, lock, screen, item);
  }
  
  private static void invokeAt(ScriptRunner runner, int idx) {
    if (idx >= 0) {
      runner.jumpToEnd();
      runner.state.count = idx;
      runner.run();
    }
  }
  
  public final void fireShowMenu() {
    invokeAt(showMenuHandler, showMenuIndex);
  }  
  public void fireImagesLoaded() {
    invokeAt(imagesLoadedHandler, imagesLoadedIndex);
  }
  public final void firePush(String content) {
    final ScriptRunner tr = pushHandler;
    final int idx = pushIndex;
    if ((idx >= 0) && (tr != null)) {
        tr.jumpToEnd();
        tr.state.count = idx;
        tr.state.labels[0] = content;
        tr.run();
    }
  }
    
  public final void paint(Graphics g) {
    graphics = g;
    if (paintIndex >= 0) {
      paintHandler.graphics = g;
      paintHandler.jumpToEnd();
      paintHandler.state.count = paintIndex;
      paintHandler.run();
    }
  }

  // A kind of -1 means the caller waits on the request for the result.
  public final void onResponse(MenuEntry req, String result) {
    if (req.kind == -1) {
      state.labels[0] = result;
      synchronized (req) {
        req.notifyAll();
      }
    } else {
      req.owner.jumpToEnd();
      req.owner.state.count = req.kind;
      req.owner.state.labels[0] = result;
      req.owner.state.labels[1] = req.name;
      req.owner.run();
    }
  }
  
  public final void fireLeave() {
    int idx = leaveIndex;
    if (idx >= 0) {
      leaveHandler.jumpToEnd();
      leaveHandler.state.count = idx;
      leaveHandler.executeAll();
      leaveIndex  = -1;
      leaveHandler = null;
      screen.registerHandler((byte) 8, null);
    }
  }
  
  public void commandAction(Command c, Displayable d) {
    if ((c instanceof MenuCommand) && (((MenuCommand)c).kind == 4)) {
      fireProgressDone();
      return;
    }
    if (msgBoxIndex >= 0) {
      msgBoxHandler.jumpToEnd();
      msgBoxHandler.state.count = msgBoxIndex;
      msgBoxHandler.state.values[0] = c.getPriority();
      if ((c instanceof MenuCommand) && (((MenuCommand)c).payload instanceof String)) {
        msgBoxHandler.state.labels[0] = (String) ((MenuCommand)c).payload;
      }
      msgBoxHandler.run();
      msgBoxHandler = null;
      msgBoxIndex = -1;
    
      synchronized (lock) {
        lock.notifyAll();
      }
    }
  }
	  
  public final void fireProgressDone() {
      int idx = progressIndex;
      if (idx >= 0) {
        progressHandler.jumpToEnd();
        progressHandler.state.count = idx;
        progressHandler.run();
        progressHandler = null;
        progressIndex = -1;
     
        synchronized (lock) {
          lock.notifyAll();
        } 
      }
    }
  
  private void dispatchApi(String api, int nOps, int sOp, int oOp) throws Exception {
    if (StringUtil.startsWith(api, "view."))             { viewApi(api, nOps, sOp, oOp); }
    else if (StringUtil.startsWith(api, "graphics."))    { graphicsApi(api, nOps, sOp); }
    else if (StringUtil.startsWith(api, "phone."))       { phoneApi(api, nOps, sOp); }
    else if (StringUtil.startsWith(api, "db."))          { dbApi(api, sOp); }
    else if (StringUtil.startsWith(api, "contact."))     { contactApi(api, nOps, sOp, oOp); }
    else if (StringUtil.startsWith(api, "file."))        { fileApi(api, nOps, sOp); }
    else if (StringUtil.startsWith(api, "time."))        { timeApi(api); }
    else if (StringUtil.startsWith(api, "friend."))      { friendApi(api, nOps, sOp, oOp); }
    else if (StringUtil.startsWith(api, "browser."))     { browserApi(api, nOps, sOp); }
    else if (StringUtil.startsWith(api, "util."))        { utilApi(api, nOps, sOp, oOp); }
    else if (StringUtil.startsWith(api, "history."))     { historyApi(api, nOps); }
    else if (StringUtil.startsWith(api, "photo."))       { photoApi(api, nOps, sOp);  }
    else if (StringUtil.startsWith(api, "user."))        { userApi(api, nOps, sOp); }
  }
  
  private void fileApi(String api, int nOps, int sOp) {
      if (StringUtil.equal("file.selectOne", api)) {
    	   String[] exts = StringUtil.split(StringUtil.orEmpty(state.labels[sOp]), ",");
          int respIndex = state.values[nOps];
          int selectMode = state.values[nOps + 1];
          ScriptFileTask.selectOne(((FormPage)screen).controller, new ScriptRunner(this), respIndex, exts, selectMode);
          
      } else if (StringUtil.equal("file.uploadOne", api)) {
    	  String filePath = state.labels[sOp];
    	  String path = state.labels[sOp + 1];
    	  int op = state.values[nOps];
    	  ScriptFileTask.uploadOne(((FormPage)screen).controller, filePath, path, new ScriptRunner(this), op);
          
      } else if (StringUtil.equal("file.downloadOne", api)) {
    	  String path = state.labels[sOp];
    	  String msg = state.labels[sOp + 1];
    	  int op = state.values[nOps];    	  
    	  ScriptFileTask.downloadOne(((FormPage)screen).controller, path, msg, new ScriptRunner(this), op, false);
    	  
      } else if (StringUtil.equal("file.downloadOneEx", api)) {
    	  String path = state.labels[sOp];
    	  String msg = state.labels[sOp + 1];
    	  int op = state.values[nOps];
    	  ScriptFileTask.downloadOne(((FormPage)screen).controller, path, msg, new ScriptRunner(this), op, true);
        
      } else if (StringUtil.equal("file.run", api)) {
        String path = state.labels[sOp];
        Object handle = null;
        int op = state.values[nOps];
         
        int status = 0;
        try {
          InvocationBridge.open(path);
        } catch (Exception ioe) {
          MORANGE.log("V.F.R: " + path + " " + ioe);
          status = 1;
        }
        JsonObject info = new JsonObject();
        info.put("path", path);
        info.put("status", new Integer(status));
        ScriptRunner tr = new ScriptRunner(this);
        tr.jumpToEnd();
        tr.state.count = op;
        tr.state.labels[0] = info.toString();
        tr.run();
      }
  }

  // Keys are scoped to the current page.
  private void dbApi(String api, int sOp) {
      if (StringUtil.equal("db.save", api)) {
        String index = state.labels[sOp];
        String value = state.labels[sOp + 1];
        PersistentCache.put(StringUtil.orDefault(index, pageUrl), value);
      } else if (StringUtil.equal("db.load", api)) {
        String name = state.labels[sOp];
        String objects = PersistentCache.get(StringUtil.orDefault(name, pageUrl));
        state.labels[0] = objects;
        
      } else if (StringUtil.equal("db.clear", api)) {
        String key = state.labels[sOp];
        PersistentCache.remove(StringUtil.orDefault(key, pageUrl));
        
      } else if (StringUtil.equal("db.memSave", api)) {
        String key = state.labels[sOp];
        String value = state.labels[sOp + 1];
        PersistentCache.putText(StringUtil.orDefault(key, pageUrl), value);
        
      } else if (StringUtil.equal("db.memLoad", api)) {
        String key = state.labels[sOp];
        String content = PersistentCache.getText(StringUtil.orDefault(key, pageUrl));
        state.labels[0] = content;
        
      } else if (StringUtil.equal("db.memClear", api)) {
        String key = state.labels[sOp];
        PersistentCache.removeText(StringUtil.orDefault(key, pageUrl));
      }
  }

  private void phoneApi(String api, int nOps, int sOp) {
      if (StringUtil.equal("phone.vibrate", api)) {
        int ms = state.values[nOps];
        MORANGE.instance.notifyUser(ms, false, MORANGE.vibrationOn, false, null);
      } else if (StringUtil.equal("phone.beep", api)) {
        MORANGE.instance.notifyUser(0, false, false, false, "/misc/beep.amr");
      } else if (StringUtil.equal("phone.sendSMS", api) || StringUtil.equal("phone.sendSMSByArray", api)) {
        String mode = state.labels[sOp];
        String msg = state.labels[sOp + 1];
        boolean silent = (state.values[nOps] != 0);
        String urlForResponse = state.labels[sOp + 2];
        int respIndex = state.values[nOps + 1];
        boolean isBatchMode = StringUtil.equal("phone.sendSMSByArray", api);
        boolean closeWhenSent = (state.values[nOps + 2] != 0);
    
        SmsSender translator = new SmsSender();
        translator.send(new ScriptRunner(this), mode, msg, silent, urlForResponse, respIndex, isBatchMode, closeWhenSent);
      } else if (StringUtil.equal("phone.uploadImage", api)) {
        String urlForResponse = state.labels[sOp];
        int respIndex = state.values[nOps];
        Uploader.start4(((FormPage)screen).controller, new ScriptRunner(this), respIndex, urlForResponse);
      } else if (StringUtil.equal("phone.getInfo", api) || StringUtil.equal("phone.getInfoByArray", api)) {
        int respIndex = state.values[nOps];
        String mode = state.labels[sOp];
        boolean isBatchMode = StringUtil.equal("phone.getInfoByArray", api);
        JsonObject params = new JsonObject();
        
        if (StringUtil.equal(mode, "cell")) {
          params.put("type", "cell");
          try {
            if (MORANGE.phone == null) {
              String id = StringUtil.firstNonEmpty(new String[] {
                         MORANGE.getSystemProperty("CellID"),
                         MORANGE.getSystemProperty("Cell-ID"),
                         MORANGE.getSystemProperty("com.sonyericsson.net.cellid"),
                         MORANGE.getSystemProperty("com.nokia.mid.cellid")
              });
              params.put("cellid", id);
              params.put("lac", MORANGE.getSystemProperty("com.sonyericsson.net.lac"));
              params.put("cmnc", MORANGE.getSystemProperty("com.sonyericsson.net.cmnc"));
              params.put("cmcc", MORANGE.getSystemProperty("com.sonyericsson.net.cmcc"));
              
              params.put("imsi", MORANGE.imsi);
              params.put("signal", "");
            }
          } catch (Exception tri) { }
        } else if (StringUtil.equal(mode, "gps")) {
          params.put("type", "gps");
          params.put("latitude", "");
          params.put("longitude", "");
          params.put("altitude", "");
          params.put("direction", "");
          params.put("speed", "");

           if (MORANGE.phone != null) {
          } 
        } else if (StringUtil.equal(mode, "phone")) {
          params.put("type", "phone");
          try {
            params.put("screenWidth",  String.valueOf(Screen.screenWidth)); 
            params.put("screenHeight", String.valueOf(Screen.screenHeight));
            params.put("alphaLevels",  String.valueOf(MORANGE.instance.display.numAlphaLevels()));
            params.put("totalHeap",    String.valueOf(StreamUtil.runtime.totalMemory()));
            params.put("freeHeap",     String.valueOf(MORANGE.instance.freeMemory));
            params.put("batteryLevel", MORANGE.phone != null ?
                               String.valueOf(MORANGE.phone.batteryLevel()) :
                               StringUtil.firstNonEmpty(new String[] {
                                   MORANGE.getSystemProperty("batterylevel"),
                                   MORANGE.getSystemProperty("com.nokia.mid.batterylevel")
                               }));
            params.put("imei", MORANGE.imei);
          } catch (Exception ioe) { }
        }
        
        ScriptRunner tr = new ScriptRunner(this);
        tr.jumpToEnd();
        tr.state.count = respIndex;
        if (isBatchMode)
          tr.state.slots[0] = params;
        else
          tr.state.labels[0] = params.toString();
        tr.run();

      } else if (StringUtil.equal("phone.getClientCaps", api)) {
        int index = state.values[nOps];
        if (index == 0)
          state.values[0] = (index == 0) ? MORANGE.capsFlags : 0;
      } else if (StringUtil.equal("phone.getClientVersion", api)) {
        state.labels[0] = Localizer.version;
      } else if (StringUtil.equal("phone.getClientLang", api)) {
        state.labels[0] = StringUtil.language;
      } else if (StringUtil.equal("phone.getClientType", api)) {
        state.labels[0] = JsonObject.stringValue(MORANGE.instance.infoMap.getEntry("ClientType"));
      } else if (StringUtil.equal("phone.getUAByArray", api)) {
        state.slots[0] = MORANGE.instance.infoMap;
      }
  }
  
  private void graphicsApi(String api, int nOps, int sOp) {
    final Graphics gr = graphics;
    if (gr == null) return;

    int add = ItemListScreen.getBaseWidth() + 1;
    gr.translate(0, add);

    if (StringUtil.equal("graphics.setColor", api)) {
      gr.setColor(state.values[nOps]);
    } else if (StringUtil.equal("graphics.drawRect", api)) {
      gr.drawRect(state.values[nOps], state.values[nOps + 1],
                  state.values[nOps + 2], state.values[nOps + 3]);
    } else if (StringUtil.equal("graphics.fillRect", api)) {
      gr.fillRect(state.values[nOps], state.values[nOps + 1],
                  state.values[nOps + 2], state.values[nOps + 3]);
    } else if (StringUtil.equal("graphics.drawLine", api)) {
      gr.drawLine(state.values[nOps], state.values[nOps + 1],
                  state.values[nOps + 2], state.values[nOps + 3]);
    } else if (StringUtil.equal("graphics.drawImage", api)) {
      FormItem2 item = screen.getItemByName(state.labels[sOp]);
      if ((item instanceof ImageItem) && (((ImageItem)item).image != null)) {
        gr.drawImage(((ImageItem)item).image, state.values[nOps], state.values[nOps + 1], 0);
      }
    }
    gr.translate(0, -add);
  }
  
  // A negative index unregisters the handler for that item name.
  private void setItemHandler(final int index, final int nameIndex, final ContextHolder ch, final byte eventType) {
	    int idx = state.values[index];
	    String name = StringUtil.orEmpty(state.labels[nameIndex]);
	    if (idx >= 0) {
	      ch.attributes.put(name, new Integer(idx));
	      if (null == ch.content) {
	        ch.content = new ScriptRunner(this);
	      }
	      screen.registerItemHandler(eventType, this, name);
	    } else {
	      ch.attributes.remove(name);
	      if (ch.attributes.isEmpty()) {
	        ch.content = null;
	        screen.registerItemHandler(eventType, null, name);
	      }
	    }
	  }
  
  private void viewApi(String api, int nOps, int sOp, int oOp) throws Exception {
      if (StringUtil.equal("view.prepare", api)) {
        screen.relayout();
      } else if (StringUtil.equal("view.enablePrepare", api)) {
        screen.setSuspended(state.values[nOps] != 0);
      } else if (StringUtil.equal("view.enableAutoRepaint", api)) {
        screen.setSuspended(true);
      } else if (StringUtil.equal("view.disableAutoRepaint", api)) {
        screen.setSuspended(false);
      } else if (StringUtil.equal("view.showMsgBox", api)) {
        msgBoxIndex = state.values[nOps];
        msgBoxHandler = new ScriptRunner(this);
        final String title = StringUtil.orEmpty(state.labels[sOp]);
        int num = state.values[nOps + 1];
        Vector commands = new Vector();
        for (int i = 0; i < num; i++) {
          final String label = StringUtil.orEmpty(state.labels[sOp + 1 + i]);
          MenuCommand cmd = new MenuCommand(0, label, 1, i, this);
          commands.addElement(cmd.withCustomLabel(label));
        }
        screen.releaseMenu();
        screen.addCommandWithListener(title, this, commands, 0);
        state.labels[0] = "";
      } else if (StringUtil.equal("view.showMsgBoxEx", api)) {
        msgBoxIndex = state.values[nOps];
        msgBoxHandler = new ScriptRunner(this);
        final String title = StringUtil.orEmpty(state.labels[sOp]);
        JsonObject buttons = new JsonObject(state.labels[sOp + 1]);
        Vector commands = new Vector();
        for (int i = 0; i < buttons.size(); i++) {
          Object[] element = buttons.getEntryAt(i);
          final String key = StringUtil.orEmpty(JsonObject.keyOf(element));
          final String label = StringUtil.orEmpty(JsonObject.stringValue(element));
          
          MenuCommand cmd = new MenuCommand(0, label, 1, i, key);
          commands.addElement(cmd.withCustomLabel(label));
        }
        screen.releaseMenu();
        
        screen.addCommandWithListener(title, this, commands, 0);
        state.labels[0] = "";
        
		} else if (StringUtil.equal("view.showProgressMsgBox", api)) {
			progressIndex = state.values[nOps];
			progressHandler = new ScriptRunner(this);
			String title = StringUtil.orEmpty(state.labels[sOp]);
			boolean cancelable = (state.values[nOps + 1] != 0);
			if(cancelable) {
				((Screen)screen).addCommandUntitled(title);
			}else {
				screen.addCommandTitled(title);
			}
			ProgressBox pb = ((Screen)screen).menu;
			if(pb != null) {
				pb.listener = this;
			}
			state.labels[0] = "";
			
		} else if (StringUtil.equal("view.updateProgressMsgBox", api)) {
			String title = null;
			int progress = 0;
			String s = null;
		} else if (StringUtil.equal("view.hideMsgBox", api)) {
			screen.releaseMenu();
        
      } else if (StringUtil.equal("view.onKey", api)) {
        keyIndex = state.values[nOps];
        if (keyIndex >= 0) {
          keyHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 1, this);
        } else {
          keyHandler = null;
          screen.registerHandler((byte) 1, null);
        }
      } else if (StringUtil.equal("view.onTouch", api)) {
        touchIndex = state.values[nOps];
        if (touchIndex >= 0) {
          touchHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 13, this);
        } else {
          touchHandler = null;
          screen.registerHandler((byte) 13, null);
        }
      } else if (StringUtil.equal("view.onItem", api)) {
        if (itemHandler == null) {
          itemHandler = new ContextHolder();
        }
        setItemHandler(nOps, sOp, itemHandler, (byte) 2);
      } else if (StringUtil.equal("view.onItemStateChanged", api)) {
        if (stateChangeHandler == null) {
          stateChangeHandler = new ContextHolder();
        }
        setItemHandler(nOps, sOp, stateChangeHandler, (byte) 5);
      } else if (StringUtil.equal("view.onItemInputFinished", api)) {
        if (inputFinishedHandler == null) {
        	inputFinishedHandler = new ContextHolder();
        }
        setItemHandler(nOps, sOp, inputFinishedHandler, (byte) 10);
      } else if (StringUtil.equal("view.onItemFocused", api)) {
        if (focusHandler == null) {
          focusHandler = new ContextHolder();
        }
        setItemHandler(nOps, sOp, focusHandler, (byte) 3);
      } else if (StringUtil.equal("view.onItemUnfocused", api)) {
        if (unfocusHandler == null) {
          unfocusHandler = new ContextHolder();
        }
        setItemHandler(nOps, sOp, unfocusHandler, (byte) 4);
      } else if (StringUtil.equal("view.onPaint", api)) {
        paintIndex = state.values[nOps];
        if (paintIndex >= 0) {
          paintHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 6, this);
        } else {
          paintHandler = null;
          screen.registerHandler((byte) 6, null);
        }
      } else if (StringUtil.equal("view.repaint", api)) {
          ItemListScreen.refresh();
				if ((nOps >= 0) && (state.values[nOps] != 0))
					ItemListScreen.manager.repaintNow();      
     
      } else if (StringUtil.equal("view.reload", api)) {
        if (screen instanceof FormPage)
          ((FormPage)screen).reload((nOps >= 0) && (state.values[nOps] != 0), false);
      } else if (StringUtil.equal("view.openUrl", api)) {
        if (screen instanceof FormPage) {
          String name = state.labels[sOp];
          byte type = (byte) state.values[nOps];
          ItemInfo parent = new ItemInfo();
          parent.title = name;
          parent.type = type;
          ((FormPage)screen).controller.openLink((FormPage)screen, parent, true);
        }
      } else if (StringUtil.equal("view.setVisible", api)) {
        FormItem2 item = screen.getItemByName(state.labels[sOp]);
        if (item != null)
          item.setVisible(state.values[nOps] != 0);
      } else if (StringUtil.equal("view.reloadFrame", api)) {
        FormItem2 item = screen.getItemByName(state.labels[sOp]);
        if ((item != null) && (item instanceof ChatGroup))
          ((ChatGroup)item).beginEdit((nOps >= 0) && (state.values[nOps] != 0));
        
      } else if (StringUtil.equal("view.onFrameLoaded", api)) {
        FormItem2 item = screen.getItemByName(state.labels[sOp]);
        if ((item != null) && (item instanceof ChatGroup)) {
          int index = state.values[nOps];
          ((ChatGroup)item).setCallback((index >= 0) ? new ScriptRunner(this) : null, index);
        }
      } else if (StringUtil.equal("view.setFocus", api)) {
        FormItem2 item = screen.getItemByName(state.labels[sOp]);
        screen.setSelectedIndex((item == null) ? -1 : screen.items.indexOf(item));
        ItemListScreen.refresh();
      } else if (StringUtil.equal("view.getFocusedItemId", api)) {
        FormItem2 item = screen.getFocusedItem();
        state.labels[0] = (item == null) ? null : item.name;
      } else if (StringUtil.equal("view.swapItems", api)) {
        FormItem2 item1 = screen.getItemByName(state.labels[sOp]);
        FormItem2 item2 = screen.getItemByName(state.labels[sOp + 1]);
        if ((item1 != null) && (item2 != null)) { 
          synchronized (screen.items) {
            int index1 = screen.items.indexOf(item1);
            screen.items.setElementAt(item1, screen.items.indexOf(item2));
            screen.items.setElementAt(item2, index1);            
          }                 
        }
        
      } else if (StringUtil.equal("view.addMenuItem", api)) {
        FormItem2 item = screen.getItemByName(state.labels[sOp]);
        if (!(item instanceof CommandButton)) {
          return;
        }
        screen.addMenuItem((CommandButton)item, state.values[nOps]);
      } else if (StringUtil.equal("view.delMenuItem", api)) {
        screen.removeMenuItem(state.labels[sOp]);
      } else if (StringUtil.equal("view.onShowMenu", api)) {
        showMenuIndex = state.values[nOps];
        if (showMenuIndex >= 0) {
          showMenuHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 7, this);
        } else {	  
          showMenuHandler = null;
          screen.registerHandler((byte) 7, null);
        }
        
      } else if (StringUtil.equal("view.sendRequest", api)) {
        // -1 makes the call blocking, other negatives discard the response
        int respIndex = nOps >= 0 ? state.values[nOps] : -1;
        ScriptRunner handler = null;
        if (respIndex >= 0) {
            handler = new ScriptRunner(this);
        } else if (respIndex == -1) {
        	 handler = this;
         }
        MenuEntry req = new MenuEntry(state.labels[sOp], screen.resolveUrl(state.labels[sOp + 1]),
                           state.labels[sOp + 2], handler, respIndex);
        if (respIndex == -1) {
          synchronized (req) {
            ((FormPage)screen).controller.execute(req);
            try { 
            	req.wait(); 
            	} catch (Exception ignore) { }
          }
        } else {
          ((FormPage)screen).controller.execute(req);
        }
        
      } else if (StringUtil.equal("view.onLeave", api)) {
        leaveIndex = state.values[nOps];
        if (leaveIndex >= 0) {
          leaveHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 8, this);
        } else {
          leaveHandler = null;
          screen.registerHandler((byte) 8, null);
        }
        
      } else if (StringUtil.equal("view.copyItem", api)) {
        String newId = state.labels[sOp + 1];
        if (!StringUtil.isEmpty(newId)) {
          String srcId = state.labels[sOp];
          
          if (screen.getItemByName(newId) != null) {
            MORANGE.log("copyItem.NewIdExists: srcId=" + srcId + " newId=" + newId);
            throw new Exception("copyItem.NewIdExists: srcId=" + srcId + " newId=" + newId);
          }
          FormItem2 item = screen.getItemByName(srcId);
          if (item != null) {
            item = item.duplicate(newId);
            if (item != null) 
              screen.addItem(item);
          }
        }
        
      } else if (StringUtil.equal("view.moveItem", api)) {
        FormItem2 itemToMove = screen.getItemByName(state.labels[sOp]);
        FormItem2 targetItem = screen.getItemByName(state.labels[sOp + 1]); 
        boolean   beforeTarget = state.values[nOps] == 0;
        if ((itemToMove != null && targetItem != null)) {
          screen.removeItem(itemToMove);
          int idx = screen.items.indexOf(targetItem);
          screen.insertItem(itemToMove, idx + (beforeTarget ? 0 : 1));
        }
        
      } else if (StringUtil.equal("view.delItem", api)) {
        FormItem2 item = screen.getItemByName(state.labels[sOp]);
        if (item != null) {
          screen.removeItem(item);
        }
      } else if (StringUtil.equal("view.touchItemState", api)) {
        FormItem2 item = screen.getItemByName(state.labels[sOp]);
        if (item != null) {
          screen.notifyStateChange(item); 
        }
        
      } else if (StringUtil.equal("view.loadImages", api)) {
        FormPage fp;
        if ((screen instanceof FormPage) && ((fp = (FormPage)screen).controller != null)) {
          fp.controller.loadImages(fp);         
        }
        
      } else if (StringUtil.equal("view.onImagesLoaded", api)) {
         imagesLoadedIndex = state.values[nOps];
        if (imagesLoadedIndex >= 0) {
          imagesLoadedHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 9, this);
        } else {
          imagesLoadedHandler = null;
          screen.registerHandler((byte) 9, null);
        }
        
      } else if (StringUtil.equal("view.onPush", api)) {
        pushIndex = state.values[nOps];
        if (pushIndex >= 0) {
          pushHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 11, this);
        } else {
          pushHandler = null;
          screen.registerHandler((byte) 11, null);
        }
        
      } else if (StringUtil.equal("view.startAnimation", api)) {
        int respIndex = state.values[nOps];
        int start  = state.values[nOps + 1];
        int end    = state.values[nOps + 2];
        int ms     = state.values[nOps + 3];
        int easing = state.values[nOps + 4];
        if (respIndex >= 0) {
          ScriptRunner handler = new ScriptRunner(this);
          Tween t = new Tween(new CommandAction(handler, respIndex), (byte)easing, ms);
          t.animate(start, end);
        }
        
      } else if (StringUtil.equal("view.openItem", api)) {
        FormItem2 item = screen.getItemByName(state.labels[sOp]);
        if (item != null) {
          item.fireUrlAction();
        }
      } else if (StringUtil.equal("view.itemExists", api)) {
        String name = state.labels[sOp];
        FormItem2 item = screen.getItemByName(name);
        state.values[0] = (item == null) ? 0 : 1;
        
      } else if (StringUtil.equal("view.setPageStr", api)) {
        String key = state.labels[sOp];
        String val = state.labels[sOp + 1];
        screen.setStringProperty(key, val);
      } else if (StringUtil.equal("view.getPageStr", api)) {
        String key = state.labels[sOp];
        state.labels[0] = screen.getStringProperty(key);
      } else if (StringUtil.equal("view.setPageInt", api)) {
        String key = state.labels[sOp];
        int    val = state.values[nOps];
        screen.setIntProperty(key, val);
      } else if (StringUtil.equal("view.getPageInt", api)) {
        String key = state.labels[sOp];
        state.values[0] = screen.getIntProperty(key);
        
      } else if (StringUtil.equal("view.fetchPage", api) || StringUtil.equal("view.fetchPageWithImages", api)) {
        final String urlBase = state.labels[sOp];
        String url = screen.resolveUrl(state.labels[sOp + 1]);
        final int index = state.values[nOps];
        final ScriptRunner owner = new ScriptRunner(this);
        final DataSink sink = new DataSink()
        {
          public final void flush() {
            owner.jumpToEnd();
            owner.state.count = index;
            owner.state.labels[0] = urlBase;
            owner.run();
          }

          public final void receive(Object ctx, FormPage page, byte[] data) {
            page.payload = null;
          }
        };
        Controller controller = new Controller();
        controller.background = StringUtil.equal("view.fetchPage", api);
        controller.setSink(sink);
        FormPage page = controller.currentPage;
        controller.attach(page);
        page.setIntProperty("flags", 2);
        controller.load(url, null, page, null, false, false);
                
      } else if (StringUtil.equal("view.fetchImages", api) || StringUtil.equal("view.fetchImagesEx", api)) {
        final String urlBase = state.labels[sOp];
        JsonObject images = state.slots[oOp];
        final int index = state.values[nOps];
        final ScriptRunner owner = new ScriptRunner(this);
        ScriptRunner handler = new ScriptRunner(this) {
          public final void fireImagesLoaded() {
            owner.jumpToEnd();
            owner.state.count = index;
            owner.state.labels[0] = urlBase;
            owner.run();
          }
        };
        Controller controller = new Controller();
        controller.background = true;
        FormPage page = controller.currentPage;
        controller.attach(page);
        page.setPageUrl(screen.getPageUrl());
        page.setPushPort(StringUtil.equal("view.fetchImagesEx", api) ? state.labels[sOp + 1]
                                                        : screen.pushPort);
        page.registerHandler((byte) 9, handler);
        page.setIntProperty("flags", 2);
        
        for (int i = 0; i < images.size(); i++) {
          JsonObject imgObj = JsonObject.objectValue(images.getEntryAt(i));
          ImageItem img = new ImageItem(page, JsonObject.intValue(imgObj.getEntry("width")), JsonObject.intValue(imgObj.getEntry("height")));
          img.setSrc(JsonObject.stringValue(imgObj.getEntry("url")));
          page.addItem(img);
        }
        controller.loadImages(page);
        
      } else if (StringUtil.equal("view.isPageCached", api)) {
        String     url = screen.resolveUrl(state.labels[sOp]);
        boolean cached = PageCacheIndex.isCached(url); 
        state.values[0] = cached ? 1 : 0;
        
      } else if (StringUtil.equal("view.isImageCached", api) || StringUtil.equal("view.isImageCachedEx", api)) {
        String src = state.labels[sOp];
        String container = screen.pushPort;
        int width  = state.values[nOps];
        int height = state.values[nOps + 1];
        if (StringUtil.equal("view.isImageCachedEx", api)) {
          container = state.labels[sOp + 1];
        }
        String     key = ItemListScreen.resolveUrl(screen.getPageUrl(),
                         StringUtil.orDefault(src, width + "x" + height));
        boolean    cached = false;
        if (!MORANGE.phoneMode) {
          RecordCache cache = RecordCache.getInstance(StringUtil.orDefault(container, screen.getPageUrl()));
          cached = (cache != null) && cache.hasKey(key);
        } else {
          cached = FileSupport.get().isReady3();
        }
        
        state.values[0] = cached  ? 1 : 0;
      }
  }
  
  private void contactApi(String api, final int nOps, final int sOp, final int oOp) {
      if (StringUtil.equal("contact.selectOne", api) || StringUtil.equal("contact.selectOneByArray", api)) {
        int respIndex = state.values[nOps];
        int id = state.values[nOps + 1];
        ScriptRunner handler = new ScriptRunner(this);
        ContactUpdateTask.submitWithId(respIndex, id, handler, StringUtil.equal("contact.selectOneByArray", api));
        
      } else if (StringUtil.equal("contact.selectMany", api) || StringUtil.equal("contact.selectManyByArray", api)) {
        int respIndex = state.values[nOps];
        ScriptRunner handler = new ScriptRunner(this);
        ContactUpdateTask.submit(respIndex, handler, StringUtil.equal("contact.selectManyByArray", api));
        
      } else if (StringUtil.equal("contact.addOne", api) || StringUtil.equal("contact.addOneByArray", api)) {
        JsonObject props = StringUtil.equal("contact.addOneByArray", api) ? state.slots[oOp] :
                            new JsonObject(StringUtil.orEmpty(state.labels[sOp]));
        App common = App.getInstance();
        common.send(JsonObject.stringValue(props.getEntry("name")),
                         JsonObject.stringValue(props.getEntry("email")),
                         JsonObject.stringValue(props.getEntry("mobile")),
                         JsonObject.stringValue(props.getEntry("office")),
                         JsonObject.stringValue(props.getEntry("home")));
        // and writes it to the phone book (ContactExporter)
        PhoneBookWriter writer = PimSupport.isPimSupported() ? PimSupport.getPimContacts() : null;
        if (writer != null) {
          RecordList added = new RecordList();
          added.send(JsonObject.stringValue(props.getEntry("name")), JsonObject.stringValue(props.getEntry("email")),
                     JsonObject.stringValue(props.getEntry("mobile")), JsonObject.stringValue(props.getEntry("office")),
                     JsonObject.stringValue(props.getEntry("home")));
          byte status = writer.onResult(added.records);
          Screen.manager.displayManager.addCommandWithFlags(PhoneBookWriter.MESSAGES[status == 0 ? 0 : status - 1], 1);
        }
        
      } else if (StringUtil.equal("contact.getAll", api) || StringUtil.equal("contact.getAllByArray", api)) {
        if (StringUtil.equal("contact.getAllByArray", api)) {
          state.slots[0] = new JsonObject("[]");
        } else {
          state.labels[0] = "[]";
        }
        RecordList callback = new RecordList();
        SyncTask task = PimSupport.getSyncTask();
        if (task != null) {
          task.runStep(callback,callback);
          if (task.isDone2()) {
            // wait until the task has delivered the contact list
            synchronized(callback) {
              task.start(); 
              try { 
            	  callback.wait(); 
              } catch (Exception ignore) {}
            }
          }
        }
        if (callback.records != null) {
          JsonObject list = new JsonObject();
          for (int i = 0; i < callback.records.size(); i++) {
            list.add(ContactUpdateTask.toFormData((Contact2)callback.records.elementAt(i)));
          }
          if (StringUtil.equal("contact.getAllByArray", api)) {
            state.slots[0] = list;
          } else {
            state.labels[0] = list.toString();
          }
        }
        
      } else if (StringUtil.equal("contact.upload", api)) {
        ContactUploader.upload((FormPage)screen, state.labels[sOp], state.values[nOps],
                                    state.values[nOps + 1]);
      }        
  }

  private void timeApi(String api) {
      if (StringUtil.equal("time.curTimeSec", api)) {
        state.values[0] = (int) (System.currentTimeMillis() / 1000L);
      }
  }

  private void friendApi(String api, int nOps, int sOp, int oOp) {
      if (StringUtil.equal("friend.select", api) || StringUtil.equal("friend.selectByArray", api)) {
        boolean select = state.values[nOps] != 0;
        int max = state.values[nOps + 1];
        final JsonObject flt = new JsonObject(state.labels[sOp]);
        int respIndex = state.values[nOps + 2];
        ScriptRunner handler = new ScriptRunner(this);
        FriendManager.getInstance().pickFriends(select, max, flt, handler, respIndex, StringUtil.equal("friend.selectByArray", api));
        
      } else if ((StringUtil.equal("friend.getAll", api)) || StringUtil.equal("friend.getAllByArray", api)) {
        JsonObject list = FriendManager.getInstance().toJsonList();
        if (StringUtil.equal("friend.getAllByArray", api)) {
          state.slots[0] = list;
        } else {
          state.labels[0] = list.toString();
        }
      } else if (StringUtil.equal("friend.getMyself", api) || StringUtil.equal("friend.getMyselfByArray", api)) {
        JsonObject info = FriendSession.getInstance().me.toMap();
        if (StringUtil.equal("friend.getMyselfByArray", api))
          state.slots[0] = info;
        else
          state.labels[0] = info.toString();
        
      } else if (StringUtil.equal("friend.startChat", api)) {
        int id = state.values[nOps];
        if (FriendManager.getInstance().getContactById(id) != null)
          FriendManager.getInstance().activateContact(id, true, false);
        
      } else if (StringUtil.equal("friend.selectIncluding", api)) {
        boolean select = state.values[nOps] != 0;
        final JsonObject flt = state.slots[oOp];
        int max = state.values[nOps + 1];
        ScriptRunner handler = new ScriptRunner(this);
        FriendManager.getInstance().showFriendPickerWithInfo(screen, select, flt, handler, max);
        
      } else if (StringUtil.equal("friend.selectExcluding", api)) {
        boolean select = state.values[nOps] != 0;
        final JsonObject flt = state.slots[oOp];
        final JsonObject mte = state.slots[oOp + 1];
        int max = state.values[nOps + 1];
        ScriptRunner handler = new ScriptRunner(this);
        FriendManager.getInstance().showFriendPickerWithExtras(screen, select, flt, mte, handler, max);
        
      } else if (StringUtil.equal("friend.getImage", api))  {
        FormItem2 item = screen.getItemByName(state.labels[sOp]);
        int id = state.values[nOps];
        Friend f = FriendManager.getInstance().getContactById(id);
        if (f != null && (item instanceof ImageItem)) {
          ((ImageItem)item).setImage(f.getImage());
        }
      } else if (StringUtil.equal("friend.getDetails", api))  {
        int id = state.values[nOps];
        Friend f = FriendManager.getInstance().getContactById(id);
        state.slots[0] = (f == null) ? new JsonObject("[]") : f.toMap();
        
      } else if (StringUtil.equal("friend.getAllIds", api))  {
        state.slots[0] = FriendManager.getInstance().getContactIds();
        
      } else if (StringUtil.equal("friend.updateRequest", api)) {
        FriendManager.getInstance().fetchRequests();
        
      } else if (StringUtil.equal("friend.updateRequestCount", api)) {
        int count = state.values[nOps];
        FriendManager.getInstance().setCountAndNotify(count);
        
      } else if (StringUtil.equal("friend.updateAddressFriend", api)) {
        FriendManager.getInstance().fetchFriends();
      }
  }

  private void browserApi(String api, int nOps, int sOp) {
      if (StringUtil.equal("browser.open", api)) {
        String url = state.labels[sOp];
        if (MORANGE.phone == null) {
          MORANGE.openPlatformUrl(url);
        } else {
          ScriptRunner handler = new ScriptRunner(this);
        }
          
      } else if (StringUtil.equal("browser.close", api)) {
        if (MORANGE.phone != null) {
        }
        MORANGE.instance.refreshDisplay();
      }
  }

  private void utilApi(String api, int nOps, int sOp, int oOp) {
      if (StringUtil.equal("util.randomInt", api)) {
        state.values[0] = StreamUtil.randomInt(state.values[nOps]);
        
      } else if (StringUtil.equal("util.getUrlPath", api)) {
        state.labels[0] = ItemListScreen.getUrlDirectory(state.labels[sOp]);
      } else if (StringUtil.equal("util.getUrlRoot", api)) {
        state.labels[0] = ItemListScreen.getUrlRoot(state.labels[sOp]);
      } else if (StringUtil.equal("util.getUrlHash", api)) {
        state.labels[0] = ItemListScreen.getUrlFragment(state.labels[sOp]);
      
      } else if (StringUtil.equal("util.strSplitByArray", api)) {
          String[] splitArray = StringUtil.split(state.labels[sOp], state.labels[sOp + 1]);
        JsonObject outArray = new JsonObject();
        for (int i = 0; i < splitArray.length; i++) {
          outArray.add(splitArray[i]);
        }
        state.slots[0] = outArray;
      } else if (StringUtil.equal("util.strJoin", api)) {
        Vector v = new Vector();
        JsonObject array = state.slots[oOp];
        
        for (int i = 0; i < array.size(); i++) {
          Object[] item = array.getEntryAt(i);
          if (item[1] instanceof String) {
            v.addElement(item[1]);
            
          } else if ((item[1] instanceof Integer) || (item[1] instanceof JsonObject)) {
            v.addElement(item[1].toString());
          }
        }
        state.labels[0] = StringUtil.join(v, state.labels[sOp + 1]);

      } else if (StringUtil.equal("util.alert", api)) {
        ShowHideMenu.show(state.labels[sOp], state.labels[sOp+1]);  
      } else if (StringUtil.equal("util.copy", api)) {
        ChatTextBox.clipboard = state.labels[sOp];
      }
  }
  
  private void historyApi(String api, int nOps) {
      if (StringUtil.equal("history.back", api)) {
        final int count = state.values[nOps];
        final boolean requiresUpdate = (state.values[nOps + 1] != 0);
        final ItemListScreen target = screen;
        if (target instanceof FormPage) {
          Thread th = new Thread() {
            public final void run() {
              for (int i = 0; i < count; i++)
                ((FormPage)target).controller.back(false);
              final Screen displayable = Screen.manager.displayManager;
              if (requiresUpdate && (displayable instanceof FormPage))
                ((FormPage)displayable).reload(false, false);
            }
          };
          th.start();
        }
        
      } else if (StringUtil.equal("history.close", api)) {
        final boolean requiresUpdate = (state.values[nOps] != 0);
        final ItemListScreen target = screen;
        if (target instanceof FormPage) {
          Thread th = new Thread() {
            public final void run() {
              ((FormPage)target).controller.close(true);
              final Screen displayable = Screen.manager.displayManager;
              if (requiresUpdate && (displayable instanceof FormPage))
                ((FormPage)displayable).reload(false, false);
            }
          };
          th.start();
        }
      } else if (StringUtil.equal("history.closeAll", api)) {
        final boolean requiresUpdate = (state.values[nOps] != 0);
        Thread th = new Thread() {
            public final void run() {
            Screen.manager.closeAll();
            final Screen displayable = Screen.manager.displayManager;
            if (requiresUpdate && (displayable instanceof FormPage))
              ((FormPage)displayable).reload(false, false);
          }
        };
        th.start();
      }
  }

  private void photoApi(String api, int nOps, int sOp) {
      if (StringUtil.equal("photo.uploadPhoto", api)) {
        String file = state.labels[sOp];
        int respIndex = state.values[nOps];
        TaskScheduler.getInstance().launch(file, new ScriptRunner(this), respIndex);
        
      } else if (StringUtil.equal("photo.getUploadingPhotos", api)) {
        state.labels[0] = TaskScheduler.getInstance().collectResults().toString();
        
      } else if (StringUtil.equal("photo.getUploadingPhotosByArray", api)) {
        state.slots[0] = TaskScheduler.getInstance().collectResults();
      } else if (StringUtil.equal("photo.onPhotoUploaded", api)) {
        int rid = state.values[nOps];
        TaskScheduler.getInstance().setWorker(new ScriptRunner(this), rid);
        
      } else if (StringUtil.equal("photo.view", api)) {
        String yrl = state.labels[sOp];
        int respIndex = state.values[nOps];
        Controller hdl = new Controller();
        ImageViewer viewer = new ImageViewer();
        viewer.setImage( Localizer.translate("View Image"), Icons.defaultIcon);
        
        hdl.downloadImage(screen.getPageUrl(), yrl, respIndex, viewer);
        
      } else if (StringUtil.equal("photo.save", api)) {
        String yrl = state.labels[sOp];
        int respIndex = state.values[nOps];
        Controller hdl = new Controller();
        hdl.downloadImage(screen.getPageUrl(), yrl, respIndex, new ScriptRunner(this));
      }
  }

  // Flag bit 0 clears the remembered user, bit 1 encodes the password first.
  private void userApi(String api, int nOps, int sOp) {
      if (StringUtil.equal("user.login", api)) {
        final String user = StringUtil.orEmpty(state.labels[sOp]).toLowerCase();
        final String pass = state.labels[sOp + 1];
        final int flags = state.values[nOps];
        final boolean clear = ((flags & (1 << 0)) != 0);
        MORANGE.instance.noAutoLogin = clear;
        if (StringUtil.isEmpty(user) || StringUtil.isEmpty(pass) || (MORANGE.instance.connection.state == 1)) {
          state.values[0] = 1;
          return;
        }
        Thread th = new Thread() {
          public final void run() {
            MORANGE.instance.logout();
            if (clear) {
              MORANGE.instance.defaultUser = "";
              ConfigStore.put("LAST_USER", "");
              ConfigStore.put("DEFAULT_USER", "");
            } else {
              MORANGE.instance.defaultUser = user;
              ConfigStore.put("LAST_USER", user);
              ConfigStore.put("DEFAULT_USER", user);
            }
            String val = ((((flags & 2) != 0) ?
              new Encoder().encode(pass) : pass));
            
            MORANGE.instance.login(user, val, true);
          }
        };
        th.start();
      }
  }
  
  public static String formatOp(int[] ops, int nOps, String[] constants) {
      if (ops == null) return "";
      StringBuffer buffer = new StringBuffer();
      buffer.append("[").append(ops[0]);
      for (int i = 1; i <= nOps; ++i) {
        // the string operand of a load-constant instruction is shown as text
        buffer.append(" ").append(
          (ops[0] == 16 && i == 2) ? constants[ops[i]] : String.valueOf(ops[i]));
      }
      buffer.append("]");
      return buffer.toString();
  }
  
  public final void onData(String url, byte[] data) {
    StreamUtil.saveBytes(data, screen);
  }
  
  public final boolean isReady() {
    return false;
  }
}

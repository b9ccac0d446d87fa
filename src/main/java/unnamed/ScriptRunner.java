package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ScriptRunner implements Runnable, CommandListener, DataListener {
  public ItemListScreen screen;
  public ScriptState state = new ScriptState(null);
  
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
  
  private ScriptItemHandler itemHandler;
  private ScriptItemHandler focusHandler;
  private ScriptItemHandler unfocusHandler;
  private ScriptItemHandler stateChangeHandler;
  private ScriptItemHandler inputFinishedHandler;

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

    int instrCount = StreamUtil.readInt(is);
    ByteArrayOutputStream codeStream = new ByteArrayOutputStream();
    int offset = -1;
    
    instrOffsets = new int[instrCount];
    for (int i = 0; i < instrCount; ++i) {
      int opcode = is.read();
      codeStream.write(opcode);
      instrOffsets[i] = ++offset;
      int operandCount = is.read();
      codeStream.write(operandCount);
      ++offset;
      for (int j = 0; j < operandCount; ++j) {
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
      long freeBytes = Runtime.getRuntime().freeMemory();
      MORANGE.log("FMO1: " + freeBytes);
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
      long freeBytes = Runtime.getRuntime().freeMemory();
      MORANGE.log("FMO2: " + freeBytes);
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
    state = new ScriptState(state);
  }
  
  private synchronized void popState() {
    if (!stateStack.empty()) {
      state = (ScriptState) stateStack.pop();
    }
  }
  
  // Runs until the end, the first error or a five minute limit.
  public final void executeAll() {
    long startTime = System.currentTimeMillis();
    if (MORANGE.instance.debug)
      MORANGE.log("OL1 " + pageUrl);
    int[] ops = new int[8];
    int[] ip = new int[] {0};    
    int operandCount = 0;
    
    try {
      while (state.position < instrOffsets.length) {
        if (System.currentTimeMillis() - startTime >= 300000)
          break;
        try {
          int i = instrOffsets[state.position];
          ops[0] = code[i++];
          operandCount = code[i++];
          ip[0] = i;
          
          for (int j = 1; j <= operandCount; ++j) {
            ops[j] = StreamUtil.readVarInt(code, ip);
          }
          
          execute(ops);
          
        } catch (Throwable err) {
          MORANGE.log("OL.error: " + err + " " + formatOp(ops, operandCount, constants));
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
    int operandCount = 0;
    
    succeeded = true;
    while (state.position < instrOffsets.length) { 
      try {
        int i = instrOffsets[state.position];
        ops[0] = code[i++];
        operandCount  = code[i++];
        ip[0] = i;
        
        for (int j = 1; j <= operandCount; ++j) {
          ops[j] = StreamUtil.readVarInt(code, ip);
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
          msg += (" " + formatOp(ops, operandCount, constants));
        } catch (Exception ex) {
          MORANGE.log("VEr1: " + ex);
        }
        MORANGE.log(msg);
        
        if(screen.hasFixedTitlePane()) {
        	Screen.manager.currentScreen.showMessageBox(msg, 1);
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

  private int  getInt(int index)           { return state.ints[index]; }
  private void setInt(int index, int val)         { state.ints[index] = val; }
  private String getStr(int index)         { return state.strings[index]; }
  private void setStr(int index, String val)      { state.strings[index] = StringUtil.orEmpty(val); }
  private JsonObject getObj(int index)          { return state.objects[index]; }
  private void setObj(int index, JsonObject val)  { state.objects[index] = val; }
  
  public final void jumpToEnd() {    
    state.position = (instrOffsets.length - 1);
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
          int oldCount = state.position;
          popState();
          state.position = oldCount;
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
          PageItem item = screen.getItemByName(getStr(ops[2]));
          if (item != null)
            setInt(ops[1], item.getIntProperty(getStr(ops[3])));
           
        } break;
        
      case 26: {
          PageItem item = screen.getItemByName(getStr(ops[1]));
          if (item != null)
            item.setIntProperty(getStr(ops[2]), getInt(ops[3]));
          
        } break;

      case 27: {
          PageItem item = screen.getItemByName(getStr(ops[2]));
          if (item != null)
            setStr(ops[1], item.getStringProperty(getStr(ops[3])));
          
        } break;
        
      case 28: {
          PageItem item = screen.getItemByName(getStr(ops[1]));
          if (item != null)
              item.setStringProperty(getStr(ops[2]), getStr(ops[3]));
          
        } break;

      case 29: {
          PageItem item = screen.getItemAt(getInt(ops[2]));
          if (item != null)
            setInt(ops[1], item.getIntProperty(getStr(ops[3])));
          
        } break;
        
      case 30: {
          PageItem item = screen.getItemAt(getInt(ops[1]));
          if (item != null)
            item.setIntProperty(getStr(ops[2]), getInt(ops[3]));
          
        } break;

      case 31: {
          PageItem item = screen.getItemAt(getInt(ops[2]));
          if (item != null)
            setStr(ops[1], item.getStringProperty(getStr(ops[3])));
          
        } break;
        
      case 32: {
          PageItem item = screen.getItemAt(getInt(ops[1]));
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
            state.position = ops[1] - 1;
        } break;
        
      case 39: // jump
          state.position = ops[1] - 1;
          break;
          
      case 40: // sleep
    	  try { Thread.sleep(getInt(ops[1])); } catch (Exception ex) { }
    	  break;
    	  
      case 41: // call
          pushState();
          state.position = ops[1] - 1;
          break;
          
      case 42: // return, keeping slot 0 of each kind
        try {
          int savedRegister = state.ints[0];
          String savedString = state.strings[0];
          JsonObject savedItem = state.objects[0];

          if (stateStack.empty()) // a return without a call ends the script
            throw new java.util.EmptyStackException();
          popState();
          
          state.ints[0] = savedRegister;
          state.strings[0] = savedString;
          state.objects[0] = savedItem;
          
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
          ScriptRunner runner = new ScriptRunner(this);
          runner.state.position = n;
          Thread t = new Thread(runner);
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
            JsonObject json = getObj(ops[4]);
            String key = getStr(ops[5]);
          Object[] entry = (Object[]) json.getEntry(key);
          if (entry == null) {
            String msg = "AGKNull: K=" + key + " A=" + json.toString();
            MORANGE.log(msg);
            throw new Exception(msg);
          }
          Object val = entry[1];
          storeValue(ops[1], ops[2], ops[3], val, true);
        } break;
        
      case 65: {
          JsonObject json = getObj(ops[1]);
          String key = getStr(ops[2]);
          int strSrc = ops[3];
          int numSrc = ops[4];
          int objSrc = ops[5];

          if (strSrc >= 0) { json.put(key, getStr(strSrc)); break; }
          if (numSrc >= 0) { json.put(key, new Integer(getInt(numSrc))); break; }
          if (objSrc >= 0) { json.put(key, getObj(objSrc)); break; }

        } break;
        
      case 66: {
          JsonObject json = getObj(ops[5]);
          int i = getInt(ops[6]);
          Object[] entry = json.getEntryAt(i);
            
          if (entry == null) {
            MORANGE.log("AGINull: I=" + i + " A=" + json.toString());
            throw new Exception("AGINull: I=" + i + " A=" + json.toString());
          }
          if (ops[4] >= 0) {
            if (entry[0] == null) {
              MORANGE.log("AGIKNull: I=" + i + " A=" + json.toString());
              throw new Exception("AGIKNull: I=" + i + " A=" + json.toString());
            }
            setStr(ops[4], (String) entry[0]);
          }

          storeValue(ops[1], ops[2], ops[3], entry[1], (ops[4] < 0));
        } break;

      case 67: {
          JsonObject json = getObj(ops[1]);
          int i = getInt(ops[2]);
          int strSrc = ops[3];
          int numSrc = ops[4];
          int objSrc = ops[5];
           
          if (strSrc >= 0) { json.setAt(i, getStr(strSrc)); break; }
          if (numSrc >= 0) { json.setAt(i, new Integer(getInt(numSrc))); break; }
          if (objSrc >= 0) { json.setAt(i, getObj(objSrc)); break; }

        } break;
        
      case 68: {
          getObj(ops[1]).removeAt(getInt(ops[2]));
        } break;
      case 69:
          getObj(ops[1]).remove(getStr(ops[2]));
          break;

      case 70: {
          JsonObject json = getObj(ops[1]);
          int strSrc = ops[2];
          int numSrc = ops[3];
          int objSrc = ops[4];
           
          if (strSrc >= 0) { json.add(getStr(strSrc)); break; }
          if (numSrc >= 0) { json.add(new Integer(getInt(numSrc))); break; }
          if (objSrc >= 0) { json.add(getObj(objSrc)); break; }

        } break;
        
      case 71: {
          JsonObject json = getObj(ops[1]);
          int i = getInt(ops[2]);
          int strSrc = ops[3];
          int numSrc = ops[4];
          int objSrc = ops[5];
          
          if (i < 0)
            break;
          
          if (strSrc >= 0) { json.insertAt(i, getStr(strSrc)); break; }
          if (numSrc >= 0) { json.insertAt(i, new Integer(getInt(numSrc))); break; }
          if (objSrc >= 0) { json.insertAt(i, getObj(objSrc)); break; }

        } break;
        
      case 72: {
          JsonObject json = getObj(ops[2]);
          String key = getStr(ops[3]);
          int type = JsonObject.typeOf(json.getEntry(key));
          setInt(ops[1], type);
          
        } break;

      case 73: {
          JsonObject json = getObj(ops[2]);
          int i = getInt(ops[3]);
          int type = JsonObject.typeOf(json.getEntryAt(i));
          setInt(ops[1], type);
          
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
          JsonObject json = getObj(ops[2]);
          int i = getInt(ops[3]);
          Object[] entry = json.getEntryAt(i);
          if (entry == null) {
            MORANGE.log("AHKINull: I=" + i + " A=" + json.toString());
            throw new Exception("AHKINull: I=" + i + " A=" + json.toString());
          }
          setInt(ops[1], ((entry[0] != null) ? 1 : 0));
        } break;

      case 77: // call to an address held in a number slot
          pushState();
          state.position = getInt(ops[1]) - 1;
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
          ScriptRunner runner = new ScriptRunner(this);
          runner.state.position = n;
          runner.state.strings[0] = param;
          Thread t = new Thread(runner);
          t.start();
        } break;
        
      default: break;
        
    }
    
    state.position++;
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

  private static int gameActionToKeyCode(int gameAction) {
    switch (gameAction) {
      case Canvas.UP    : return -1;
      case Canvas.LEFT  : return -3;
      case Canvas.RIGHT : return -4;
      case Canvas.DOWN  : return -2;
      case Canvas.FIRE  : return -5;
      default : return  0;							
    }
  }

  // Returns true when the script handled the event.
  public final boolean dispatchKey(int keyCode, int gameAction, String keyName)
  {
    boolean  ret = false;
    if (keyIndex >= 0) {
      keyHandler.jumpToEnd();
      keyHandler.state.position = keyIndex;

      int actionKeyCode = gameActionToKeyCode(gameAction);
      keyHandler.state.ints[0] = ((keyCode <= 0) || (actionKeyCode != 0)) ? actionKeyCode : keyCode;
      keyHandler.state.ints[1] = gameAction;
      keyHandler.state.strings[0] = keyName;
      keyHandler.run();
      synchronized (lock) {
        lock.notifyAll();
      }
      ret = !keyHandler.succeeded || (keyHandler.state.ints[0] != 0);
    }
    return ret;
  }

  public final boolean dispatchTouch(int mode, int index, int event, int x, int y) {
    boolean  ret = false;
    if (touchIndex >= 0) {
	  touchHandler.jumpToEnd();
	  touchHandler.state.position = touchIndex;
	    touchHandler.state.ints[0] = mode;
	    touchHandler.state.ints[1] = index;
	    touchHandler.state.ints[2] = event;
	    touchHandler.state.ints[3] = x;
	    touchHandler.state.ints[4] = y;
	    touchHandler.run();
	    synchronized (lock) {
	        lock.notifyAll();
	      }
	      ret = !touchHandler.succeeded || (touchHandler.state.ints[0] != 0);
	    }
	    return ret;    
  }
  
  // Looks up the handler by item name, falling back to the "" entry.
  private static boolean dispatchItem(ScriptItemHandler holder, Object lock, ItemListScreen screen, PageItem item) {
    if (holder == null || holder.runner == null || item == null) {
      return false;
    }
    Integer op = (Integer) holder.entryPoints.get(StringUtil.orEmpty(item.name));
    if (op == null) {
      op = (Integer) holder.entryPoints.get("");
    }
    if (op == null) {
      return false;
    }
    int index = op.intValue();
    
    if (index >= 0) {
      holder.runner.jumpToEnd();
      holder.runner.state.position = index;
      holder.runner.state.strings[0] = item.name;
      holder.runner.state.ints[0] = screen.items.indexOf(item);
      holder.runner.run();
      synchronized (lock) {
        lock.notifyAll();
      }
      return !holder.runner.succeeded || (holder.runner.state.ints[0] != 0);
    }
    return false;
	}
  
  public final boolean fireItem(PageItem item) {
    return dispatchItem(itemHandler, lock, screen, item);
  }
  public final boolean fireFocus(PageItem item) {
    return dispatchItem(focusHandler, lock, screen, item);
  }
  public final boolean fireUnfocus(PageItem item) {
    return dispatchItem(unfocusHandler, lock, screen, item);
  }  
  public final boolean fireStateChange(PageItem item) {
    return dispatchItem(stateChangeHandler, lock, screen, item);
  }  
  public final boolean fireInputFinished(PageItem item) {
    return dispatchItem(inputFinishedHandler, lock, screen, item);
  }
  
  private static void invokeAt(ScriptRunner runner, int idx) {
    if (idx >= 0) {
      runner.jumpToEnd();
      runner.state.position = idx;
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
    final ScriptRunner runner = pushHandler;
    final int idx = pushIndex;
    if ((idx >= 0) && (runner != null)) {
        runner.jumpToEnd();
        runner.state.position = idx;
        runner.state.strings[0] = content;
        runner.run();
    }
  }
    
  public final void paint(Graphics g) {
    graphics = g;
    if (paintIndex >= 0) {
      paintHandler.graphics = g;
      paintHandler.jumpToEnd();
      paintHandler.state.position = paintIndex;
      paintHandler.run();
    }
  }

  // A kind of -1 means the caller waits on the request for the result.
  public final void onResponse(ScriptRequest req, String result) {
    if (req.responseIndex == -1) {
      state.strings[0] = result;
      synchronized (req) {
        req.notifyAll();
      }
    } else {
      req.owner.jumpToEnd();
      req.owner.state.position = req.responseIndex;
      req.owner.state.strings[0] = result;
      req.owner.state.strings[1] = req.name;
      req.owner.run();
    }
  }
  
  public final void fireLeave() {
    int idx = leaveIndex;
    if (idx >= 0) {
      leaveHandler.jumpToEnd();
      leaveHandler.state.position = idx;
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
      msgBoxHandler.state.position = msgBoxIndex;
      msgBoxHandler.state.ints[0] = c.getPriority();
      if ((c instanceof MenuCommand) && (((MenuCommand)c).payload instanceof String)) {
        msgBoxHandler.state.strings[0] = (String) ((MenuCommand)c).payload;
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
        progressHandler.state.position = idx;
        progressHandler.run();
        progressHandler = null;
        progressIndex = -1;
     
        synchronized (lock) {
          lock.notifyAll();
        } 
      }
    }
  
  private void dispatchApi(String api, int numArgs, int strArgs, int objArgs) throws Exception {
    if (StringUtil.startsWith(api, "view."))             { viewApi(api, numArgs, strArgs, objArgs); }
    else if (StringUtil.startsWith(api, "graphics."))    { graphicsApi(api, numArgs, strArgs); }
    else if (StringUtil.startsWith(api, "phone."))       { phoneApi(api, numArgs, strArgs); }
    else if (StringUtil.startsWith(api, "db."))          { dbApi(api, strArgs); }
    else if (StringUtil.startsWith(api, "contact."))     { contactApi(api, numArgs, strArgs, objArgs); }
    else if (StringUtil.startsWith(api, "file."))        { fileApi(api, numArgs, strArgs); }
    else if (StringUtil.startsWith(api, "time."))        { timeApi(api); }
    else if (StringUtil.startsWith(api, "friend."))      { friendApi(api, numArgs, strArgs, objArgs); }
    else if (StringUtil.startsWith(api, "browser."))     { browserApi(api, numArgs, strArgs); }
    else if (StringUtil.startsWith(api, "util."))        { utilApi(api, numArgs, strArgs, objArgs); }
    else if (StringUtil.startsWith(api, "history."))     { historyApi(api, numArgs); }
    else if (StringUtil.startsWith(api, "photo."))       { photoApi(api, numArgs, strArgs);  }
    else if (StringUtil.startsWith(api, "user."))        { userApi(api, numArgs, strArgs); }
  }
  
  private void fileApi(String api, int numArgs, int strArgs) {
      if (StringUtil.equal("file.selectOne", api)) {
    	   String[] exts = StringUtil.split(StringUtil.orEmpty(state.strings[strArgs]), ",");
          int respIndex = state.ints[numArgs];
          int selectMode = state.ints[numArgs + 1];
          ScriptFileTask.selectOne(((FormPage)screen).controller, new ScriptRunner(this), respIndex, exts, selectMode);
          
      } else if (StringUtil.equal("file.uploadOne", api)) {
    	  String filePath = state.strings[strArgs];
    	  String path = state.strings[strArgs + 1];
    	  int respIndex = state.ints[numArgs];
    	  ScriptFileTask.uploadOne(((FormPage)screen).controller, filePath, path, new ScriptRunner(this), respIndex);
          
      } else if (StringUtil.equal("file.downloadOne", api)) {
    	  String path = state.strings[strArgs];
    	  String msg = state.strings[strArgs + 1];
    	  int respIndex = state.ints[numArgs];    	  
    	  ScriptFileTask.downloadOne(((FormPage)screen).controller, path, msg, new ScriptRunner(this), respIndex, false);
    	  
      } else if (StringUtil.equal("file.downloadOneEx", api)) {
    	  String path = state.strings[strArgs];
    	  String msg = state.strings[strArgs + 1];
    	  int respIndex = state.ints[numArgs];
    	  ScriptFileTask.downloadOne(((FormPage)screen).controller, path, msg, new ScriptRunner(this), respIndex, true);
        
      } else if (StringUtil.equal("file.run", api)) {
        String path = state.strings[strArgs];
        int respIndex = state.ints[numArgs];
         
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
        ScriptRunner runner = new ScriptRunner(this);
        runner.jumpToEnd();
        runner.state.position = respIndex;
        runner.state.strings[0] = info.toString();
        runner.run();
      }
  }

  // Keys are scoped to the current page.
  private void dbApi(String api, int strArgs) {
      if (StringUtil.equal("db.save", api)) {
        String index = state.strings[strArgs];
        String value = state.strings[strArgs + 1];
        PersistentCache.put(StringUtil.orDefault(index, pageUrl), value);
      } else if (StringUtil.equal("db.load", api)) {
        String name = state.strings[strArgs];
        String objects = PersistentCache.get(StringUtil.orDefault(name, pageUrl));
        state.strings[0] = objects;
        
      } else if (StringUtil.equal("db.clear", api)) {
        String key = state.strings[strArgs];
        PersistentCache.remove(StringUtil.orDefault(key, pageUrl));
        
      } else if (StringUtil.equal("db.memSave", api)) {
        String key = state.strings[strArgs];
        String value = state.strings[strArgs + 1];
        PersistentCache.putText(StringUtil.orDefault(key, pageUrl), value);
        
      } else if (StringUtil.equal("db.memLoad", api)) {
        String key = state.strings[strArgs];
        String content = PersistentCache.getText(StringUtil.orDefault(key, pageUrl));
        state.strings[0] = content;
        
      } else if (StringUtil.equal("db.memClear", api)) {
        String key = state.strings[strArgs];
        PersistentCache.removeText(StringUtil.orDefault(key, pageUrl));
      }
  }

  private void phoneApi(String api, int numArgs, int strArgs) {
      if (StringUtil.equal("phone.vibrate", api)) {
        int ms = state.ints[numArgs];
        MORANGE.instance.notifyUser(ms, false, MORANGE.vibrationOn, false, null);
      } else if (StringUtil.equal("phone.beep", api)) {
        MORANGE.instance.notifyUser(0, false, false, false, "/misc/beep.amr");
      } else if (StringUtil.equal("phone.sendSMS", api) || StringUtil.equal("phone.sendSMSByArray", api)) {
        String mode = state.strings[strArgs];
        String msg = state.strings[strArgs + 1];
        boolean silent = (state.ints[numArgs] != 0);
        String urlForResponse = state.strings[strArgs + 2];
        int respIndex = state.ints[numArgs + 1];
        boolean isBatchMode = StringUtil.equal("phone.sendSMSByArray", api);
        boolean closeWhenSent = (state.ints[numArgs + 2] != 0);
    
        SmsSender sender = new SmsSender();
        sender.send(new ScriptRunner(this), mode, msg, silent, urlForResponse, respIndex, isBatchMode, closeWhenSent);
      } else if (StringUtil.equal("phone.uploadImage", api)) {
        String urlForResponse = state.strings[strArgs];
        int respIndex = state.ints[numArgs];
        Uploader.start(((FormPage)screen).controller, new ScriptRunner(this), respIndex, urlForResponse);
      } else if (StringUtil.equal("phone.getInfo", api) || StringUtil.equal("phone.getInfoByArray", api)) {
        int respIndex = state.ints[numArgs];
        String mode = state.strings[strArgs];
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
          } catch (Exception ignore) { }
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
        
        ScriptRunner runner = new ScriptRunner(this);
        runner.jumpToEnd();
        runner.state.position = respIndex;
        if (isBatchMode)
          runner.state.objects[0] = params;
        else
          runner.state.strings[0] = params.toString();
        runner.run();

      } else if (StringUtil.equal("phone.getClientCaps", api)) {
        int index = state.ints[numArgs];
        if (index == 0)
          state.ints[0] = (index == 0) ? MORANGE.capsFlags : 0;
      } else if (StringUtil.equal("phone.getClientVersion", api)) {
        state.strings[0] = Localizer.version;
      } else if (StringUtil.equal("phone.getClientLang", api)) {
        state.strings[0] = StringUtil.language;
      } else if (StringUtil.equal("phone.getClientType", api)) {
        state.strings[0] = JsonObject.stringValue(MORANGE.instance.infoMap.getEntry("ClientType"));
      } else if (StringUtil.equal("phone.getUAByArray", api)) {
        state.objects[0] = MORANGE.instance.infoMap;
      }
  }
  
  private void graphicsApi(String api, int numArgs, int strArgs) {
    final Graphics gr = graphics;
    if (gr == null) return;

    int offsetY = ItemListScreen.getTitleHeight() + 1;
    gr.translate(0, offsetY);

    if (StringUtil.equal("graphics.setColor", api)) {
      gr.setColor(state.ints[numArgs]);
    } else if (StringUtil.equal("graphics.drawRect", api)) {
      gr.drawRect(state.ints[numArgs], state.ints[numArgs + 1],
                  state.ints[numArgs + 2], state.ints[numArgs + 3]);
    } else if (StringUtil.equal("graphics.fillRect", api)) {
      gr.fillRect(state.ints[numArgs], state.ints[numArgs + 1],
                  state.ints[numArgs + 2], state.ints[numArgs + 3]);
    } else if (StringUtil.equal("graphics.drawLine", api)) {
      gr.drawLine(state.ints[numArgs], state.ints[numArgs + 1],
                  state.ints[numArgs + 2], state.ints[numArgs + 3]);
    } else if (StringUtil.equal("graphics.drawImage", api)) {
      PageItem item = screen.getItemByName(state.strings[strArgs]);
      if ((item instanceof ImageItem) && (((ImageItem)item).image != null)) {
        gr.drawImage(((ImageItem)item).image, state.ints[numArgs], state.ints[numArgs + 1], 0);
      }
    }
    gr.translate(0, -offsetY);
  }
  
  // A negative index unregisters the handler for that item name.
  private void setItemHandler(final int index, final int nameIndex, final ScriptItemHandler holder, final byte eventType) {
	    int idx = state.ints[index];
	    String name = StringUtil.orEmpty(state.strings[nameIndex]);
	    if (idx >= 0) {
	      holder.entryPoints.put(name, new Integer(idx));
	      if (null == holder.runner) {
	        holder.runner = new ScriptRunner(this);
	      }
	      screen.registerItemHandler(eventType, this, name);
	    } else {
	      holder.entryPoints.remove(name);
	      if (holder.entryPoints.isEmpty()) {
	        holder.runner = null;
	        screen.registerItemHandler(eventType, null, name);
	      }
	    }
	  }
  
  private void viewApi(String api, int numArgs, int strArgs, int objArgs) throws Exception {
      if (StringUtil.equal("view.prepare", api)) {
        screen.relayout();
      } else if (StringUtil.equal("view.enablePrepare", api)) {
        screen.enableLayout(state.ints[numArgs] != 0);
      } else if (StringUtil.equal("view.enableAutoRepaint", api)) {
        screen.enableLayout(true);
      } else if (StringUtil.equal("view.disableAutoRepaint", api)) {
        screen.enableLayout(false);
      } else if (StringUtil.equal("view.showMsgBox", api)) {
        msgBoxIndex = state.ints[numArgs];
        msgBoxHandler = new ScriptRunner(this);
        final String title = StringUtil.orEmpty(state.strings[strArgs]);
        int buttonCount = state.ints[numArgs + 1];
        Vector commands = new Vector();
        for (int i = 0; i < buttonCount; i++) {
          final String label = StringUtil.orEmpty(state.strings[strArgs + 1 + i]);
          MenuCommand cmd = new MenuCommand(0, label, 1, i, this);
          commands.addElement(cmd.withCustomLabel(label));
        }
        screen.closeModalBox();
        screen.showChoiceBox(title, this, commands, 0);
        state.strings[0] = "";
      } else if (StringUtil.equal("view.showMsgBoxEx", api)) {
        msgBoxIndex = state.ints[numArgs];
        msgBoxHandler = new ScriptRunner(this);
        final String title = StringUtil.orEmpty(state.strings[strArgs]);
        JsonObject buttons = new JsonObject(state.strings[strArgs + 1]);
        Vector commands = new Vector();
        for (int i = 0; i < buttons.size(); i++) {
          Object[] element = buttons.getEntryAt(i);
          final String key = StringUtil.orEmpty(JsonObject.keyOf(element));
          final String label = StringUtil.orEmpty(JsonObject.stringValue(element));
          
          MenuCommand cmd = new MenuCommand(0, label, 1, i, key);
          commands.addElement(cmd.withCustomLabel(label));
        }
        screen.closeModalBox();
        
        screen.showChoiceBox(title, this, commands, 0);
        state.strings[0] = "";
        
		} else if (StringUtil.equal("view.showProgressMsgBox", api)) {
			progressIndex = state.ints[numArgs];
			progressHandler = new ScriptRunner(this);
			String title = StringUtil.orEmpty(state.strings[strArgs]);
			boolean cancelable = (state.ints[numArgs + 1] != 0);
			if(cancelable) {
				screen.showCancellableProgressBox(title);
			}else {
				screen.showProgressBox(title);
			}
			ModalBox progressBox = screen.modalBox;
			if(progressBox != null) {
				progressBox.listener = this;
			}
			state.strings[0] = "";
			
		} else if (StringUtil.equal("view.updateProgressMsgBox", api)) {
		} else if (StringUtil.equal("view.hideMsgBox", api)) {
			screen.closeModalBox();
        
      } else if (StringUtil.equal("view.onKey", api)) {
        keyIndex = state.ints[numArgs];
        if (keyIndex >= 0) {
          keyHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 1, this);
        } else {
          keyHandler = null;
          screen.registerHandler((byte) 1, null);
        }
      } else if (StringUtil.equal("view.onTouch", api)) {
        touchIndex = state.ints[numArgs];
        if (touchIndex >= 0) {
          touchHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 13, this);
        } else {
          touchHandler = null;
          screen.registerHandler((byte) 13, null);
        }
      } else if (StringUtil.equal("view.onItem", api)) {
        if (itemHandler == null) {
          itemHandler = new ScriptItemHandler();
        }
        setItemHandler(numArgs, strArgs, itemHandler, (byte) 2);
      } else if (StringUtil.equal("view.onItemStateChanged", api)) {
        if (stateChangeHandler == null) {
          stateChangeHandler = new ScriptItemHandler();
        }
        setItemHandler(numArgs, strArgs, stateChangeHandler, (byte) 5);
      } else if (StringUtil.equal("view.onItemInputFinished", api)) {
        if (inputFinishedHandler == null) {
        	inputFinishedHandler = new ScriptItemHandler();
        }
        setItemHandler(numArgs, strArgs, inputFinishedHandler, (byte) 10);
      } else if (StringUtil.equal("view.onItemFocused", api)) {
        if (focusHandler == null) {
          focusHandler = new ScriptItemHandler();
        }
        setItemHandler(numArgs, strArgs, focusHandler, (byte) 3);
      } else if (StringUtil.equal("view.onItemUnfocused", api)) {
        if (unfocusHandler == null) {
          unfocusHandler = new ScriptItemHandler();
        }
        setItemHandler(numArgs, strArgs, unfocusHandler, (byte) 4);
      } else if (StringUtil.equal("view.onPaint", api)) {
        paintIndex = state.ints[numArgs];
        if (paintIndex >= 0) {
          paintHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 6, this);
        } else {
          paintHandler = null;
          screen.registerHandler((byte) 6, null);
        }
      } else if (StringUtil.equal("view.repaint", api)) {
          ItemListScreen.refresh();
				if ((numArgs >= 0) && (state.ints[numArgs] != 0))
					ItemListScreen.manager.repaintNow();      
     
      } else if (StringUtil.equal("view.reload", api)) {
        if (screen instanceof FormPage)
          ((FormPage)screen).reload((numArgs >= 0) && (state.ints[numArgs] != 0), false);
      } else if (StringUtil.equal("view.openUrl", api)) {
        if (screen instanceof FormPage) {
          String name = state.strings[strArgs];
          byte type = (byte) state.ints[numArgs];
          ItemInfo parent = new ItemInfo();
          parent.title = name;
          parent.type = type;
          ((FormPage)screen).controller.openLink((FormPage)screen, parent, true);
        }
      } else if (StringUtil.equal("view.setVisible", api)) {
        PageItem item = screen.getItemByName(state.strings[strArgs]);
        if (item != null)
          item.setVisible(state.ints[numArgs] != 0);
      } else if (StringUtil.equal("view.reloadFrame", api)) {
        PageItem item = screen.getItemByName(state.strings[strArgs]);
        if ((item != null) && (item instanceof FrameItem))
          ((FrameItem)item).reload((numArgs >= 0) && (state.ints[numArgs] != 0));
        
      } else if (StringUtil.equal("view.onFrameLoaded", api)) {
        PageItem item = screen.getItemByName(state.strings[strArgs]);
        if ((item != null) && (item instanceof FrameItem)) {
          int index = state.ints[numArgs];
          ((FrameItem)item).setCallback((index >= 0) ? new ScriptRunner(this) : null, index);
        }
      } else if (StringUtil.equal("view.setFocus", api)) {
        PageItem item = screen.getItemByName(state.strings[strArgs]);
        screen.setSelectedIndex((item == null) ? -1 : screen.items.indexOf(item));
        ItemListScreen.refresh();
      } else if (StringUtil.equal("view.getFocusedItemId", api)) {
        PageItem item = screen.getFocusedItem();
        state.strings[0] = (item == null) ? null : item.name;
      } else if (StringUtil.equal("view.swapItems", api)) {
        PageItem item1 = screen.getItemByName(state.strings[strArgs]);
        PageItem item2 = screen.getItemByName(state.strings[strArgs + 1]);
        if ((item1 != null) && (item2 != null)) { 
          synchronized (screen.items) {
            int index1 = screen.items.indexOf(item1);
            screen.items.setElementAt(item1, screen.items.indexOf(item2));
            screen.items.setElementAt(item2, index1);            
          }                 
        }
        
      } else if (StringUtil.equal("view.addMenuItem", api)) {
        PageItem item = screen.getItemByName(state.strings[strArgs]);
        if (!(item instanceof CommandButton)) {
          return;
        }
        screen.addMenuItem((CommandButton)item, state.ints[numArgs]);
      } else if (StringUtil.equal("view.delMenuItem", api)) {
        screen.removeMenuItem(state.strings[strArgs]);
      } else if (StringUtil.equal("view.onShowMenu", api)) {
        showMenuIndex = state.ints[numArgs];
        if (showMenuIndex >= 0) {
          showMenuHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 7, this);
        } else {	  
          showMenuHandler = null;
          screen.registerHandler((byte) 7, null);
        }
        
      } else if (StringUtil.equal("view.sendRequest", api)) {
        // -1 makes the call blocking, other negatives discard the response
        int respIndex = numArgs >= 0 ? state.ints[numArgs] : -1;
        ScriptRunner handler = null;
        if (respIndex >= 0) {
            handler = new ScriptRunner(this);
        } else if (respIndex == -1) {
        	 handler = this;
         }
        ScriptRequest req = new ScriptRequest(state.strings[strArgs], screen.resolveUrl(state.strings[strArgs + 1]),
                           state.strings[strArgs + 2], handler, respIndex);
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
        leaveIndex = state.ints[numArgs];
        if (leaveIndex >= 0) {
          leaveHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 8, this);
        } else {
          leaveHandler = null;
          screen.registerHandler((byte) 8, null);
        }
        
      } else if (StringUtil.equal("view.copyItem", api)) {
        String newId = state.strings[strArgs + 1];
        if (!StringUtil.isEmpty(newId)) {
          String srcId = state.strings[strArgs];
          
          if (screen.getItemByName(newId) != null) {
            MORANGE.log("copyItem.NewIdExists: srcId=" + srcId + " newId=" + newId);
            throw new Exception("copyItem.NewIdExists: srcId=" + srcId + " newId=" + newId);
          }
          PageItem item = screen.getItemByName(srcId);
          if (item != null) {
            item = item.duplicate(newId);
            if (item != null) 
              screen.addItem(item);
          }
        }
        
      } else if (StringUtil.equal("view.moveItem", api)) {
        PageItem itemToMove = screen.getItemByName(state.strings[strArgs]);
        PageItem targetItem = screen.getItemByName(state.strings[strArgs + 1]); 
        boolean   beforeTarget = state.ints[numArgs] == 0;
        if ((itemToMove != null && targetItem != null)) {
          screen.removeItem(itemToMove);
          int idx = screen.items.indexOf(targetItem);
          screen.insertItem(itemToMove, idx + (beforeTarget ? 0 : 1));
        }
        
      } else if (StringUtil.equal("view.delItem", api)) {
        PageItem item = screen.getItemByName(state.strings[strArgs]);
        if (item != null) {
          screen.removeItem(item);
        }
      } else if (StringUtil.equal("view.touchItemState", api)) {
        PageItem item = screen.getItemByName(state.strings[strArgs]);
        if (item != null) {
          screen.notifyStateChange(item); 
        }
        
      } else if (StringUtil.equal("view.loadImages", api)) {
        FormPage fp;
        if ((screen instanceof FormPage) && ((fp = (FormPage)screen).controller != null)) {
          fp.controller.loadImages(fp);         
        }
        
      } else if (StringUtil.equal("view.onImagesLoaded", api)) {
         imagesLoadedIndex = state.ints[numArgs];
        if (imagesLoadedIndex >= 0) {
          imagesLoadedHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 9, this);
        } else {
          imagesLoadedHandler = null;
          screen.registerHandler((byte) 9, null);
        }
        
      } else if (StringUtil.equal("view.onPush", api)) {
        pushIndex = state.ints[numArgs];
        if (pushIndex >= 0) {
          pushHandler = new ScriptRunner(this);
          screen.registerHandler((byte) 11, this);
        } else {
          pushHandler = null;
          screen.registerHandler((byte) 11, null);
        }
        
      } else if (StringUtil.equal("view.startAnimation", api)) {
        int respIndex = state.ints[numArgs];
        int start  = state.ints[numArgs + 1];
        int end    = state.ints[numArgs + 2];
        int ms     = state.ints[numArgs + 3];
        int easing = state.ints[numArgs + 4];
        if (respIndex >= 0) {
          ScriptRunner handler = new ScriptRunner(this);
          Tween t = new Tween(new CommandAction(handler, respIndex), (byte)easing, ms);
          t.animate(start, end);
        }
        
      } else if (StringUtil.equal("view.openItem", api)) {
        PageItem item = screen.getItemByName(state.strings[strArgs]);
        if (item != null) {
          item.fireUrlAction();
        }
      } else if (StringUtil.equal("view.itemExists", api)) {
        String name = state.strings[strArgs];
        PageItem item = screen.getItemByName(name);
        state.ints[0] = (item == null) ? 0 : 1;
        
      } else if (StringUtil.equal("view.setPageStr", api)) {
        String key = state.strings[strArgs];
        String val = state.strings[strArgs + 1];
        screen.setStringProperty(key, val);
      } else if (StringUtil.equal("view.getPageStr", api)) {
        String key = state.strings[strArgs];
        state.strings[0] = screen.getStringProperty(key);
      } else if (StringUtil.equal("view.setPageInt", api)) {
        String key = state.strings[strArgs];
        int    val = state.ints[numArgs];
        screen.setIntProperty(key, val);
      } else if (StringUtil.equal("view.getPageInt", api)) {
        String key = state.strings[strArgs];
        state.ints[0] = screen.getIntProperty(key);
        
      } else if (StringUtil.equal("view.fetchPage", api) || StringUtil.equal("view.fetchPageWithImages", api)) {
        final String urlBase = state.strings[strArgs];
        String url = screen.resolveUrl(state.strings[strArgs + 1]);
        final int index = state.ints[numArgs];
        final ScriptRunner owner = new ScriptRunner(this);
        final DataSink sink = new DataSink()
        {
          public final void flush() {
            owner.jumpToEnd();
            owner.state.position = index;
            owner.state.strings[0] = urlBase;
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
        final String urlBase = state.strings[strArgs];
        JsonObject images = state.objects[objArgs];
        final int index = state.ints[numArgs];
        final ScriptRunner owner = new ScriptRunner(this);
        ScriptRunner handler = new ScriptRunner(this) {
          public final void fireImagesLoaded() {
            owner.jumpToEnd();
            owner.state.position = index;
            owner.state.strings[0] = urlBase;
            owner.run();
          }
        };
        Controller controller = new Controller();
        controller.background = true;
        FormPage page = controller.currentPage;
        controller.attach(page);
        page.setPageUrl(screen.getPageUrl());
        page.setPushPort(StringUtil.equal("view.fetchImagesEx", api) ? state.strings[strArgs + 1]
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
        String     url = screen.resolveUrl(state.strings[strArgs]);
        boolean cached = PageCacheIndex.isCached(url); 
        state.ints[0] = cached ? 1 : 0;
        
      } else if (StringUtil.equal("view.isImageCached", api) || StringUtil.equal("view.isImageCachedEx", api)) {
        String src = state.strings[strArgs];
        String container = screen.pushPort;
        int width  = state.ints[numArgs];
        int height = state.ints[numArgs + 1];
        if (StringUtil.equal("view.isImageCachedEx", api)) {
          container = state.strings[strArgs + 1];
        }
        String     key = ItemListScreen.resolveUrl(screen.getPageUrl(),
                         StringUtil.orDefault(src, width + "x" + height));
        boolean    cached = false;
        if (!MORANGE.phoneMode) {
          RecordCache cache = RecordCache.getInstance(StringUtil.orDefault(container, screen.getPageUrl()));
          cached = (cache != null) && cache.hasKey(key);
        } else {
          cached = FileSupport.get().isImageCached();
        }
        
        state.ints[0] = cached  ? 1 : 0;
      }
  }
  
  private void contactApi(String api, final int numArgs, final int strArgs, final int objArgs) {
      if (StringUtil.equal("contact.selectOne", api) || StringUtil.equal("contact.selectOneByArray", api)) {
        int respIndex = state.ints[numArgs];
        int id = state.ints[numArgs + 1];
        ScriptRunner handler = new ScriptRunner(this);
        ContactSelector.selectOne(respIndex, id, handler, StringUtil.equal("contact.selectOneByArray", api));
        
      } else if (StringUtil.equal("contact.selectMany", api) || StringUtil.equal("contact.selectManyByArray", api)) {
        int respIndex = state.ints[numArgs];
        ScriptRunner handler = new ScriptRunner(this);
        ContactSelector.selectMany(respIndex, handler, StringUtil.equal("contact.selectManyByArray", api));
        
      } else if (StringUtil.equal("contact.addOne", api) || StringUtil.equal("contact.addOneByArray", api)) {
        JsonObject props = StringUtil.equal("contact.addOneByArray", api) ? state.objects[objArgs] :
                            new JsonObject(StringUtil.orEmpty(state.strings[strArgs]));
        PhoneBookScreen app = PhoneBookScreen.getInstance();
        app.send(JsonObject.stringValue(props.getEntry("name")),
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
          byte status = writer.writeContacts(added.records);
          Screen.manager.currentScreen.showMessageBox(PhoneBookWriter.MESSAGES[status == 0 ? 0 : status - 1], 1);
        }
        
      } else if (StringUtil.equal("contact.getAll", api) || StringUtil.equal("contact.getAllByArray", api)) {
        if (StringUtil.equal("contact.getAllByArray", api)) {
          state.objects[0] = new JsonObject("[]");
        } else {
          state.strings[0] = "[]";
        }
        RecordList callback = new RecordList();
        SyncTask task = PimSupport.getSyncTask();
        if (task != null) {
          task.openList(callback,callback);
          if (task.isListOpen()) {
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
            list.add(ContactSelector.toFormData((PhoneContact)callback.records.elementAt(i)));
          }
          if (StringUtil.equal("contact.getAllByArray", api)) {
            state.objects[0] = list;
          } else {
            state.strings[0] = list.toString();
          }
        }
        
      } else if (StringUtil.equal("contact.upload", api)) {
        ContactUploader.upload((FormPage)screen, state.strings[strArgs], state.ints[numArgs],
                                    state.ints[numArgs + 1]);
      }        
  }

  private void timeApi(String api) {
      if (StringUtil.equal("time.curTimeSec", api)) {
        state.ints[0] = (int) (System.currentTimeMillis() / 1000L);
      }
  }

  private void friendApi(String api, int numArgs, int strArgs, int objArgs) {
      if (StringUtil.equal("friend.select", api) || StringUtil.equal("friend.selectByArray", api)) {
        boolean multiple = state.ints[numArgs] != 0;
        int filter = state.ints[numArgs + 1];
        final JsonObject selected = new JsonObject(state.strings[strArgs]);
        int respIndex = state.ints[numArgs + 2];
        ScriptRunner handler = new ScriptRunner(this);
        FriendManager.getInstance().pickFriends(multiple, filter, selected, handler, respIndex, StringUtil.equal("friend.selectByArray", api));
        
      } else if ((StringUtil.equal("friend.getAll", api)) || StringUtil.equal("friend.getAllByArray", api)) {
        JsonObject list = FriendManager.getInstance().toJsonList();
        if (StringUtil.equal("friend.getAllByArray", api)) {
          state.objects[0] = list;
        } else {
          state.strings[0] = list.toString();
        }
      } else if (StringUtil.equal("friend.getMyself", api) || StringUtil.equal("friend.getMyselfByArray", api)) {
        JsonObject info = FriendSession.getInstance().me.toMap();
        if (StringUtil.equal("friend.getMyselfByArray", api))
          state.objects[0] = info;
        else
          state.strings[0] = info.toString();
        
      } else if (StringUtil.equal("friend.startChat", api)) {
        int id = state.ints[numArgs];
        if (FriendManager.getInstance().getContactById(id) != null)
          FriendManager.getInstance().activateContact(id, true, false);
        
      } else if (StringUtil.equal("friend.selectIncluding", api)) {
        boolean multiple = state.ints[numArgs] != 0;
        final JsonObject included = state.objects[objArgs];
        int respIndex = state.ints[numArgs + 1];
        ScriptRunner handler = new ScriptRunner(this);
        FriendManager.getInstance().showFriendPickerWithInfo(screen, multiple, included, handler, respIndex);
        
      } else if (StringUtil.equal("friend.selectExcluding", api)) {
        boolean multiple = state.ints[numArgs] != 0;
        final JsonObject excluded = state.objects[objArgs];
        final JsonObject extras = state.objects[objArgs + 1];
        int respIndex = state.ints[numArgs + 1];
        ScriptRunner handler = new ScriptRunner(this);
        FriendManager.getInstance().showFriendPickerWithExtras(screen, multiple, excluded, extras, handler, respIndex);
        
      } else if (StringUtil.equal("friend.getImage", api))  {
        PageItem item = screen.getItemByName(state.strings[strArgs]);
        int id = state.ints[numArgs];
        Friend f = FriendManager.getInstance().getContactById(id);
        if (f != null && (item instanceof ImageItem)) {
          ((ImageItem)item).setImage(f.getImage());
        }
      } else if (StringUtil.equal("friend.getDetails", api))  {
        int id = state.ints[numArgs];
        Friend f = FriendManager.getInstance().getContactById(id);
        state.objects[0] = (f == null) ? new JsonObject("[]") : f.toMap();
        
      } else if (StringUtil.equal("friend.getAllIds", api))  {
        state.objects[0] = FriendManager.getInstance().getContactIds();
        
      } else if (StringUtil.equal("friend.updateRequest", api)) {
        FriendManager.getInstance().fetchRequests();
        
      } else if (StringUtil.equal("friend.updateRequestCount", api)) {
        int count = state.ints[numArgs];
        FriendManager.getInstance().setCountAndNotify(count);
        
      } else if (StringUtil.equal("friend.updateAddressFriend", api)) {
        FriendManager.getInstance().fetchFriends();
      }
  }

  private void browserApi(String api, int numArgs, int strArgs) {
      if (StringUtil.equal("browser.open", api)) {
        String url = state.strings[strArgs];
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

  private void utilApi(String api, int numArgs, int strArgs, int objArgs) {
      if (StringUtil.equal("util.randomInt", api)) {
        state.ints[0] = StreamUtil.randomInt(state.ints[numArgs]);
        
      } else if (StringUtil.equal("util.getUrlPath", api)) {
        state.strings[0] = ItemListScreen.getUrlDirectory(state.strings[strArgs]);
      } else if (StringUtil.equal("util.getUrlRoot", api)) {
        state.strings[0] = ItemListScreen.getUrlRoot(state.strings[strArgs]);
      } else if (StringUtil.equal("util.getUrlHash", api)) {
        state.strings[0] = ItemListScreen.getUrlFragment(state.strings[strArgs]);
      
      } else if (StringUtil.equal("util.strSplitByArray", api)) {
          String[] splitArray = StringUtil.split(state.strings[strArgs], state.strings[strArgs + 1]);
        JsonObject outArray = new JsonObject();
        for (int i = 0; i < splitArray.length; i++) {
          outArray.add(splitArray[i]);
        }
        state.objects[0] = outArray;
      } else if (StringUtil.equal("util.strJoin", api)) {
        Vector v = new Vector();
        JsonObject array = state.objects[objArgs];
        
        for (int i = 0; i < array.size(); i++) {
          Object[] item = array.getEntryAt(i);
          if (item[1] instanceof String) {
            v.addElement(item[1]);
            
          } else if ((item[1] instanceof Integer) || (item[1] instanceof JsonObject)) {
            v.addElement(item[1].toString());
          }
        }
        state.strings[0] = StringUtil.join(v, state.strings[strArgs + 1]);

      } else if (StringUtil.equal("util.alert", api)) {
        ShowHideMenu.show(state.strings[strArgs], state.strings[strArgs+1]);  
      } else if (StringUtil.equal("util.copy", api)) {
        ChatTextBox.clipboard = state.strings[strArgs];
      }
  }
  
  private void historyApi(String api, int numArgs) {
      if (StringUtil.equal("history.back", api)) {
        final int count = state.ints[numArgs];
        final boolean requiresUpdate = (state.ints[numArgs + 1] != 0);
        final ItemListScreen target = screen;
        if (target instanceof FormPage) {
          Thread th = new Thread() {
            public final void run() {
              for (int i = 0; i < count; i++)
                ((FormPage)target).controller.back(false);
              final Screen displayable = Screen.manager.currentScreen;
              if (requiresUpdate && (displayable instanceof FormPage))
                ((FormPage)displayable).reload(false, false);
            }
          };
          th.start();
        }
        
      } else if (StringUtil.equal("history.close", api)) {
        final boolean requiresUpdate = (state.ints[numArgs] != 0);
        final ItemListScreen target = screen;
        if (target instanceof FormPage) {
          Thread th = new Thread() {
            public final void run() {
              ((FormPage)target).controller.close(true);
              final Screen displayable = Screen.manager.currentScreen;
              if (requiresUpdate && (displayable instanceof FormPage))
                ((FormPage)displayable).reload(false, false);
            }
          };
          th.start();
        }
      } else if (StringUtil.equal("history.closeAll", api)) {
        final boolean requiresUpdate = (state.ints[numArgs] != 0);
        Thread th = new Thread() {
            public final void run() {
            Screen.manager.closeAll();
            final Screen displayable = Screen.manager.currentScreen;
            if (requiresUpdate && (displayable instanceof FormPage))
              ((FormPage)displayable).reload(false, false);
          }
        };
        th.start();
      }
  }

  private void photoApi(String api, int numArgs, int strArgs) {
      if (StringUtil.equal("photo.uploadPhoto", api)) {
        String file = state.strings[strArgs];
        int respIndex = state.ints[numArgs];
        TaskScheduler.getInstance().launch(file, new ScriptRunner(this), respIndex);
        
      } else if (StringUtil.equal("photo.getUploadingPhotos", api)) {
        state.strings[0] = TaskScheduler.getInstance().collectResults().toString();
        
      } else if (StringUtil.equal("photo.getUploadingPhotosByArray", api)) {
        state.objects[0] = TaskScheduler.getInstance().collectResults();
      } else if (StringUtil.equal("photo.onPhotoUploaded", api)) {
        int respIndex = state.ints[numArgs];
        TaskScheduler.getInstance().setWorker(new ScriptRunner(this), respIndex);
        
      } else if (StringUtil.equal("photo.view", api)) {
        String url = state.strings[strArgs];
        int respIndex = state.ints[numArgs];
        Controller controller = new Controller();
        ImageViewer viewer = new ImageViewer();
        viewer.setImage( Localizer.translate("View Image"), Icons.defaultIcon);
        
        controller.downloadImage(screen.getPageUrl(), url, respIndex, viewer);
        
      } else if (StringUtil.equal("photo.save", api)) {
        String url = state.strings[strArgs];
        int respIndex = state.ints[numArgs];
        Controller controller = new Controller();
        controller.downloadImage(screen.getPageUrl(), url, respIndex, new ScriptRunner(this));
      }
  }

  // Flag bit 0 clears the remembered user, bit 1 encodes the password first.
  private void userApi(String api, int numArgs, int strArgs) {
      if (StringUtil.equal("user.login", api)) {
        final String user = StringUtil.orEmpty(state.strings[strArgs]).toLowerCase();
        final String pass = state.strings[strArgs + 1];
        final int flags = state.ints[numArgs];
        final boolean clear = ((flags & (1 << 0)) != 0);
        MORANGE.instance.noAutoLogin = clear;
        if (StringUtil.isEmpty(user) || StringUtil.isEmpty(pass) || (MORANGE.instance.connection.state == 1)) {
          state.ints[0] = 1;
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
  
  public static String formatOp(int[] ops, int operandCount, String[] constants) {
      if (ops == null) return "";
      StringBuffer buffer = new StringBuffer();
      buffer.append("[").append(ops[0]);
      for (int i = 1; i <= operandCount; ++i) {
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

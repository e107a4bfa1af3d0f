/**
 * Holds a program: its record id, name, description, root procedure and input parameters as
 * parallel value and name arrays. pack serializes the name, the description, the parameter count
 * and values, the parameter names and then the procedure tree into one byte array. unpack reads
 * the same order back, and the record-id constructor rebuilds a stored program that way. Adding
 * and removing parameters keep both arrays the same length, and a removal renumbers INPUT operands
 * throughout the procedure tree.
 */
public class Program 
{ 
    /**
     * Set only by the loading constructor; Program(String) leaves it at the default 0.
     */
    int           recordId;
    String        name;
    String        description;
    Procedure     main;
    /**
     * Parallel to inputParamNames: index i gives both the value and the name of parameter i, and
     * it is the operand that INPUT instructions carry.
     */
    Float[]       inputParams;
    String[]      inputParamNames;

    static final int MAX_PARAMETERS = 256;

    /**
     * Each string is written as a single length byte followed by its bytes, and buf is grown
     * before each write.
     */
    byte[] pack() { 
        ByteBuffer buf = new ByteBuffer();
        int offs = 0;
        byte[] bytes = Converter.packString(name);
        buf.extend(1 + bytes.length);
        buf.arr[offs++] = (byte)bytes.length;
        System.arraycopy(bytes, 0, buf.arr, offs, bytes.length);
        offs += bytes.length;
        bytes = Converter.packString(description);
        buf.extend(offs + 1 + bytes.length);
        buf.arr[offs++] = (byte)bytes.length;
        System.arraycopy(bytes, 0, buf.arr, offs, bytes.length);
        offs += bytes.length;
        // Room for the count byte and every float value is reserved in one extend call.
        buf.extend(offs + 1 + VirtualMachine.SIZEOF_FLOAT*inputParams.length);
        buf.arr[offs++] = (byte)inputParams.length;
        for (int i = 0; i < inputParams.length; i++) { 
            VirtualMachine.packFloat(buf.arr, offs, inputParams[i]);
            offs += VirtualMachine.SIZEOF_FLOAT;
        }
        for (int i = 0; i < inputParamNames.length; i++) { 
            bytes = Converter.packString(inputParamNames[i]);
            buf.extend(offs + 1 + 4*bytes.length);
            buf.arr[offs++] = (byte)bytes.length;
            System.arraycopy(bytes, 0, buf.arr, offs, bytes.length);
            offs += bytes.length;
        }
        // The procedure tree follows the parameter names, starting at the current offset.
        main.pack(buf, offs);
        return buf.toArray();
    }

    void unpack(byte[] buf) { 
        int offs = 0;
        name = Converter.unpackString(buf, offs + 1, buf[offs] & 0xFF);
        offs += 1 + (buf[offs] & 0xFF);
        description = Converter.unpackString(buf, offs + 1, buf[offs] & 0xFF);
        offs += 1 + (buf[offs] & 0xFF);
        // The count of names is not stored separately; it is taken from the count of values.
        inputParams = new Float[buf[offs++]&0xFF];
        for (int i = 0; i < inputParams.length; i++) { 
            inputParams[i] = VirtualMachine.unpackFloat(buf, offs);
            offs += VirtualMachine.SIZEOF_FLOAT;
        }
        inputParamNames = new String[inputParams.length];
        for (int i = 0; i < inputParamNames.length; i++) { 
            inputParamNames[i] = Converter.unpackString(buf, offs + 1, buf[offs] & 0xFF);
            offs += 1 + (buf[offs] & 0xFF);
        }
        // The root is created with a null top, and its name and level come from the data.
        main = new Procedure(this, null);
        main.unpack(buf, offs);
    }

    int findInputParam(String name) { 
        for (int i = 0; i < inputParamNames.length; i++) { 
            if (inputParamNames[i].equals(name)) { 
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 for a duplicate name, otherwise the index of the new parameter, whose value
     * starts as new Float().
     */
    int addInputParam(String name) { 
        if (findInputParam(name) >= 0) { 
            return -1;
        }
        int nParams = inputParams.length;
        Float[] newParams = new Float[nParams+1];
        String[] newParamNames = new String[nParams+1];
        System.arraycopy(inputParams, 0, newParams, 0, nParams);
        System.arraycopy(inputParamNames, 0, newParamNames, 0, nParams);
        inputParams = newParams;
        inputParamNames = newParamNames;
        inputParamNames[nParams] = name;
        inputParams[nParams] = new Float();
        return nParams;
    }

    /**
     * Refuses while any INPUT anywhere in the tree uses index. Otherwise both arrays drop the
     * entry and higher INPUT operands shift down by one, so removing parameter 1 of 3 turns INPUT
     * 2 into INPUT 1.
     */
    boolean removeInputParam(int index) { 
        if (main.findParameterAccess(index)) { 
            return false;
        }
        int nParams = inputParams.length;
        Float[] newParams = new Float[nParams-1];
        String[] newParamNames = new String[nParams-1];
        System.arraycopy(inputParams, 0, newParams, 0, index);
        System.arraycopy(inputParamNames, 0, newParamNames, 0, index);
        System.arraycopy(inputParams, index+1, newParams, index, nParams-index-1);
        System.arraycopy(inputParamNames, index+1, newParamNames, index, nParams-index-1);
        inputParams = newParams;
        inputParamNames = newParamNames;
        main.adjustParameterAccess(index);
        return true;
    }

    /**
     * A new program starts with a root named "main" at level 0 whose code is a single RETURN, and
     * with no parameters.
     */
    Program(String name) { 
        this.name = name;
        description = "No description";
        main = new Procedure(this, null, "main", 0);
        inputParams = new Float[0];
        inputParamNames = new String[0];
    }

    Program(int recordId, byte[] data) { 
        this.recordId = recordId;
        unpack(data);
    }
}

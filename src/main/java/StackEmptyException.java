/**
 * Thrown when VirtualMachine pops from an empty operand stack.
 */
public class StackEmptyException extends Exception
{
}

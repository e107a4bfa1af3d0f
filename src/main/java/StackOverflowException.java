/**
 * Thrown by VirtualMachine when its operand stack or call stack is full.
 */
public class StackOverflowException extends Exception
{
}
